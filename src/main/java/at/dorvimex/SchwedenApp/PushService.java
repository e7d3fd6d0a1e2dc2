/*
 * Handles Firebase Cloud Messaging callbacks. A new token is written to a file in the SchwedenApp
 * folder under the app's private files directory, using the application object as GlobalMethods.
 * An incoming message posts a notification that opens MainActivity and then sends a local
 * "MessageSync" broadcast.
 */
package at.dorvimex.SchwedenApp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.dorvimex.SchwedenApp.globals.GlobalMethods;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;

public class PushService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		// Token merken; MainActivity.PushregExec meldet es beim Push-Server an
		GlobalMethods mGlobal = (GlobalMethods) getApplicationContext();
		// File drops a trailing slash, so wDir prints as .../files/SchwedenApp and the separator
		// is added again before the file name.
		File wDir = new File(getFilesDir() + "/SchwedenApp/");
		// The folder must exist before StringToFile writes into it. mkdir creates only this one
		// level, which is enough because getFilesDir already exists.
		if (!wDir.exists()) wDir.mkdir();
		mGlobal.StringToFile(wDir + "/" + mGlobal.PushRegFile, token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Benachrichtigung 1: öffnet MainActivity, die mit Move=message die Nachrichten zeigt
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("Move", "message");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 means every message reuses the same PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes its extras. Apps targeting Android 12 or later must pass
		// FLAG_IMMUTABLE or FLAG_MUTABLE.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
				.setSmallIcon(android.R.drawable.ic_dialog_email)
				.setContentTitle("Neue Nachricht")
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		// Data-only messages have no notification part, but they still produce a notification,
		// just without body text.
		if (remoteMessage.getNotification() != null)
			builder.setContentText(remoteMessage.getNotification().getBody());

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed ID 1 makes each new message replace the previous notification instead of
		// adding another.
		manager.notify(1, builder.build());

		// Offene Nachrichten-Ansicht neu laden lassen
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MessageSync"));
	}
}
