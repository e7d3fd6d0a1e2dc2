/*
 * Robolectric tests of ScanActivity and how its result reaches MainActivity, run against the data
 * folder `daten` that MitServer provides. Each scan test builds ScanActivity from the Intent that
 * MainActivity started. It opens the preview by hand and feeds one grey-scale frame to the
 * camera's preview callback. When a QR code is drawn into that frame with ZXing, the activity must
 * finish, and its result is handed back to MainActivity. Camera support is switched on per test
 * through the shadow package manager; without it the scan is cancelled.
 */
package at.dorvimex.SchwedenApp;

import static at.dorvimex.SchwedenApp.TestHilfe.dateien;
import static at.dorvimex.SchwedenApp.TestHilfe.meldung;
import static at.dorvimex.SchwedenApp.TestHilfe.starte;
import static at.dorvimex.SchwedenApp.TestHilfe.waehle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest extends MitServer {

	@Before
	public void benutzer() throws Exception {
		// Account "max" with password "geheim"; qrAnmeldungEndetImBenutzermenue expects the
		// activity title to equal the Title value written here.
		dateien(daten, "users.txt", "max;geheim\n", "max/settings.txt", "Branch=Wien\nTitle=Max - Wien\nBtn=5\n");
	}

	private static void kamera(String feature) {
		// Declares the feature in Robolectric's shadow package manager; ohneKameraWirdAbgebrochen
		// omits this call to get the cancelled path.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
	}

	/** Startet ScanActivity mit dem Intent, zeigt die Vorschau und gibt die Kamera zurück. */
	private static Camera vorschau(ScanActivity s) throws Exception {
		// Assumes the preview view is child 0 of cameraPreview; the flash test clicks child 1 as
		// the light switch.
		ScanPreview p = (ScanPreview) ((FrameLayout) s.findViewById(R.id.cameraPreview)).getChildAt(0);
		// Calls the surface callback directly; the flash test asserts isPreviewing right after
		// this.
		p.surfaceCreated(p.getHolder());
		// Reads the private field by reflection, so renaming mCamera in ScanActivity makes these
		// tests fail with NoSuchFieldException.
		Field f = ScanActivity.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		return (Camera) f.get(s);
	}

	/** Ein Graustufenbild (Y800) in der Größe der Vorschau, mit dem Text als QR-Code, oder leer. */
	private static byte[] bild(Camera c, String text) throws Exception {
		Camera.Size g = c.getParameters().getPreviewSize();
		// One luminance byte per pixel (Y800), e.g. a 640x480 preview gives 307200 bytes.
		byte[] y800 = new byte[g.width * g.height];
		// 255 is white; with null text the frame stays blank and holds no code.
		Arrays.fill(y800, (byte) 255);
		if (text != null) {
			// The QR code is square, sized to the shorter side and drawn from the top-left corner.
			int n = Math.min(g.width, g.height);
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, n, n);
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++)
					if (m.get(x, y))
						y800[y * g.width + x] = 0;
		}
		return y800;
	}

	/** Scannt den Text und gibt das Ergebnis an MainActivity zurück. */
	private static void scanne(MainActivity a, String text) throws Exception {
		// Reuses MainActivity's own scan Intent, so ScanActivity gets its extras and receiveResult
		// matches the request.
		Intent scan = shadowOf(a).getNextStartedActivity();
		kamera(PackageManager.FEATURE_CAMERA);
		ScanActivity s = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
		Camera c = vorschau(s);
		shadowOf(c).invokePreviewCallback(bild(c, text));
		// A decoded code must end the activity before its result is read.
		assertTrue(s.isFinishing());
		shadowOf(a).receiveResult(scan, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	@Test
	public void qrAnmeldungEndetImBenutzermenue() throws Exception {
		MainActivity a = starte();
		waehle(0);
		// Button 10005, shown after choosing entry 0, starts the login scan.
		a.findViewById(10005).performClick();
		// The QR text carries the name and password from users.txt as txtName and txtPW.
		scanne(a, "https://login.vendor.example/?txtName=max&txtPW=geheim");
		TestHilfe.warteAufAnmeldung();
		assertEquals("Max - Wien", a.getTitle());
	}

	@Test
	public void gescannterLinkWirdGeoeffnet() throws Exception {
		MainActivity a = starte();
		waehle(1);
		a.findViewById(3).performClick();
		// The default true makes a missing extra fail as well as a true one.
		assertFalse(shadowOf(a).peekNextStartedActivity().getBooleanExtra("scanIsLogin", true));
		scanne(a, "qr.vendor.example/kurs/17");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("https://qr.vendor.example/kurs/17", i.getStringExtra("webviewLink"));
	}

	@Test
	public void bildOhneCodeScanntWeiterUndLichtSchaltet() throws Exception {
		kamera(PackageManager.FEATURE_CAMERA);
		kamera(PackageManager.FEATURE_CAMERA_FLASH);
		// Zurück aus einer anderen App: die Kamera ist wieder offen
		ScanActivity s = Robolectric.buildActivity(ScanActivity.class).setup().pause().stop().restart().start().resume().get();
		Camera c = vorschau(s);
		assertTrue(shadowOf(c).isPreviewing());
		shadowOf(c).invokePreviewCallback(bild(c, null));
		// A frame without a code keeps the activity scanning.
		assertFalse(s.isFinishing());

		Camera.Parameters p = c.getParameters();
		// Starts from a known flash state, so the two clicks must give torch, then off again.
		p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		c.setParameters(p);
		FrameLayout preview = s.findViewById(R.id.cameraPreview);
		preview.getChildAt(1).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, c.getParameters().getFlashMode());
		preview.getChildAt(1).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, c.getParameters().getFlashMode());
	}

	@Test
	public void ohneKameraWirdAbgebrochen() {
		MainActivity a = starte();
		waehle(0);
		a.findViewById(10005).performClick();
		Intent scan = shadowOf(a).getNextStartedActivity();
		// No camera feature is declared in this test, so ScanActivity is expected to end with
		// RESULT_CANCELED.
		ScanActivity s = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
		shadowOf(a).receiveResult(scan, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		// meldung joins the dialog title and message with ": ".
		assertEquals("Scan fehlgeschlagen: " + a.getString(R.string.message_camera_unavailable), meldung());
	}
}
