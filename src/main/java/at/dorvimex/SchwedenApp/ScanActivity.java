/*
 * Opens the camera, shows its preview, and decodes each preview frame with the ZBar ImageScanner.
 * When a symbol with non-empty data is found, it returns that data to the caller with RESULT_OK
 * and finishes. The autofocus callback and the doAutoFocus runnable refocus once a second while
 * mPreviewing is true. mCamera, mPreviewing and mBarcodeScanned are shared between lifecycle
 * methods and callbacks: onPause releases the camera and onResume opens a new one. Without a
 * camera, the activity ends with RESULT_CANCELED and a message.
 */
package at.dorvimex.SchwedenApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ScanActivity extends Activity {
	private Camera mCamera;
	private ScanPreview mPreview;
	private Handler mAutoFocusHandler;
	private ImageScanner mScanner;
	private boolean mBarcodeScanned = false;
	/**
	 * Gates doAutoFocus, so a focus request still queued in the handler after the preview stops or
	 * the camera is released does not call autoFocus.
	 */
	private boolean mPreviewing = true;
	public boolean IsLogin = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		
		// Überprüfen ob das Device eine Kamera besitzt:
		if (isCameraAvailable()) {
			// Camera instanzieren und die Preview anzeigen:
			mAutoFocusHandler = new Handler();
			mCamera = getCameraInstance();
			
			// Barcodescanner konfigurieren:
			mScanner = new ImageScanner();
			// A density of 3 makes ZBar scan only every third pixel line in each direction, which
			// makes each frame cheaper to scan.
			mScanner.setConfig(0, Config.X_DENSITY, 3);
			mScanner.setConfig(0, Config.Y_DENSITY, 3);
			
			mPreview = new ScanPreview(this, mCamera, previewCb, autoFocusCB);
			FrameLayout preview = findViewById(R.id.cameraPreview);
			preview.addView(mPreview);

			// Taschenlampe:
			try {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {


			// The icon is a square one fifth of the screen width; for example, 1080 px gives 216
			// px.
			final ImageView tIVc_Flash=new ImageView(this);

				try{
					InputStream tIStemp = getAssets().open("Icons/LightOff.png");
					BitmapFactory.Options tBFOc = new BitmapFactory.Options();
					tBFOc.inSampleSize = 1;

					tIVc_Flash.setImageBitmap(BitmapFactory.decodeStream(tIStemp, null, tBFOc));
					tIStemp.close();

					int tInt= getResources().getDisplayMetrics().widthPixels;
					tInt=tInt/5;

					RelativeLayout.LayoutParams tRLL1 = new RelativeLayout.LayoutParams(tInt,tInt);
					tRLL1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					tRLL1.setMargins(0,0,0,0);
					tIVc_Flash.setLayoutParams(tRLL1);
					preview.addView(tIVc_Flash);
				}catch(Exception ex) {

				}
				tIVc_Flash.setOnClickListener(new View.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						try {
							Vibrator tV = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							// Vibrate for 25 milliseconds
							tV.vibrate(25);
						} catch(Exception ex){}
						try {
							if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
								Camera.Parameters params = mCamera.getParameters();
								// The flash toggles between torch and off, and the icon changes to
								// match. The parameters are applied at the end; any failure is
								// swallowed and leaves the camera unchanged.
								if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
									params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
									InputStream tIStemp = getAssets().open("Icons/LightOff.png");
									BitmapFactory.Options tBFOc = new BitmapFactory.Options();
									tBFOc.inSampleSize = 1;

									Bitmap bmpc = BitmapFactory.decodeStream(tIStemp, null, tBFOc);
									tIStemp.close();
									tIVc_Flash.setImageBitmap(bmpc);

								} else {
									params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
									InputStream tIStemp = getAssets().open("Icons/LightOn.png");
									BitmapFactory.Options tBFOc = new BitmapFactory.Options();
									tBFOc.inSampleSize = 1;

									Bitmap bmpc = BitmapFactory.decodeStream(tIStemp, null, tBFOc);
									tIStemp.close();

									tIVc_Flash.setImageBitmap(bmpc);

								}
								mCamera.setParameters(params);
							}
						} catch(Exception ex){}
					}
				});
			}
			} catch(Exception ex){}
		}
		else {
			cancelRequest(getResources().getString(R.string.message_camera_unavailable));
		}
	}
	
	/**
	 * Acts only after a successful scan. It re-attaches the frame callback, restarts the preview
	 * and resumes the autofocus loop.
	 */
	public void retryScan(View v) {
		if (mBarcodeScanned) {
			mBarcodeScanned = false;
			mCamera.setPreviewCallback(previewCb);
			mCamera.startPreview();
			mPreviewing = true;
			mCamera.autoFocus(autoFocusCB);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Nach onPause: Kamera wieder öffnen und mit einer neuen Vorschau weiter scannen
		if ((mCamera == null) && (mPreview != null)) {
			mCamera = getCameraInstance();
			FrameLayout preview = findViewById(R.id.cameraPreview);
			preview.removeView(mPreview);
			mPreview = new ScanPreview(this, mCamera, previewCb, autoFocusCB);
			preview.addView(mPreview, 0);
			mPreviewing = true;
		}
	}

	/**
	 * Returns null instead of throwing when Camera.open fails, for example when another app holds
	 * the camera.
	 */
	public static Camera getCameraInstance(){
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e){
			// Nichts tun
		}
		return c;
	}
	
	private void releaseCamera() {
		if (mCamera != null) {
			mPreviewing = false;
			// The frame callback is removed before release, so no frame is delivered for a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}
	
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (mPreviewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};
	
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			
			// "Y800" is an 8-bit greyscale format. The default NV21 preview data starts with the
			// luminance plane, so ZBar reads those bytes as the grey image.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);
			
			int result = mScanner.scanImage(barcode);
			
			// scanImage returns the number of symbols found, so any non-zero value means at least
			// one code was detected.
			if (result != 0) {
				mCamera.cancelAutoFocus();
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mPreviewing = false;
				String resultCode = "";
				SymbolSet syms = mScanner.getResults();
				// resultCode ends as the data of the last symbol in the set; mBarcodeScanned
				// becomes true if any symbol had data.
				for (Symbol sym : syms) {
					resultCode = sym.getData();
					if (!TextUtils.isEmpty(resultCode))
						mBarcodeScanned = true;
				}
				
				if (mBarcodeScanned) {
					Intent mIntent = new Intent();
					mIntent.putExtra("scanData", resultCode);
					Bundle mExtras = getIntent().getExtras();
					if (mExtras != null) {
						// The scanIsLogin flag from the starting intent is passed back in the
						// result.
						mIntent.putExtra("scanIsLogin", mExtras.getBoolean("scanIsLogin"));
					}
					setResult(RESULT_OK, mIntent);
					finish();
				} else {
					// Kein lesbarer Inhalt: weiter scannen
					mCamera.setPreviewCallback(previewCb);
					mCamera.startPreview();
					mPreviewing = true;
					mCamera.autoFocus(autoFocusCB);
				}
			}
		}
	};
	
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
	    public void onAutoFocus(boolean success, Camera camera) {
			// Each finished focus schedules the next one 1000 ms later, and doAutoFocus restarts
			// it only while mPreviewing is true.
			mAutoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};
	
	static {
		// Loaded once when the class is initialised, before any scanner is created.
		System.loadLibrary("iconv");
	}
	
	public boolean isCameraAvailable() {
		PackageManager pm = getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * The message is returned under "cancelMessage" with RESULT_CANCELED.
	 */
	public void cancelRequest(String pMessage) {
		Intent mIntent = new Intent();
		mIntent.putExtra("cancelMessage", pMessage);
		setResult(RESULT_CANCELED, mIntent);
		finish();
	}
}
