/*
 * Camera preview view that the scanner screen builds around a camera and two callbacks it already
 * owns. Once the surface exists, it starts the preview, sends every frame to the preview callback
 * and asks for autofocus. It never stops the preview or releases the camera.
 */
package at.dorvimex.SchwedenApp;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class ScanPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;
	private Camera.PreviewCallback mPreviewCb;
	private Camera.AutoFocusCallback mAutoFocusCb;

	public ScanPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		mPreviewCb = previewCb;
		mAutoFocusCb = autoFocusCb;
		// setPreviewDisplay needs a ready surface, so the camera is started only from
		// surfaceCreated.
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Vorschau der Kamera anzeigen, jedes Bild geht an den Scanner
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(mPreviewCb);
			mCamera.startPreview();
			// autoFocus runs once per call, so any repeated focusing must come from the supplied
			// callback.
			mCamera.autoFocus(mAutoFocusCb);
		} catch (IOException e) {
			// If setPreviewDisplay throws, the steps after it are skipped and the preview never
			// starts.
			Log.e("ScanPreview", Log.getStackTraceString(e));
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
