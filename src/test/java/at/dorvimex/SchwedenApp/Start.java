package at.dorvimex.SchwedenApp;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import vendor.VendorServer;

/**
 * Startbefehl (mvn -q test -Dtest=Start): startet den Server-Ersatz mit stubs/sample und MainActivity,
 * und zeigt den Bildschirm. Mit -Duser=... -Dpw=... wird angemeldet und das Benutzermenü gezeigt.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		VendorServer server = new VendorServer(new File("stubs/sample"));
		try {
			final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			System.out.println(TestHilfe.bildschirm(a));
			if (System.getProperty("user") != null) {
				ShadowAlertDialog.getLatestAlertDialog().dismiss();
				((EditText) a.findViewById(10011)).setText(System.getProperty("user"));
				((EditText) a.findViewById(10012)).setText(System.getProperty("pw", ""));
				a.findViewById(10004).performClick();
				TestHilfe.warteAufAnmeldung();
				System.out.println(TestHilfe.bildschirm(a));
			}
		} finally {
			server.stop();
		}
	}
}
