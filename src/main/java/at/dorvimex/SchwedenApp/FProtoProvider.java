package at.dorvimex.SchwedenApp;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FProtoProvider extends FileProvider {

	public Uri fileUri;

	public void getFProtoUri(Context context, File file) {
		// Content-URI der Export-Datei, zum Teilen mit anderen Apps
		fileUri = getUriForFile(context, context.getPackageName() + ".fproto", file);
	}
}
