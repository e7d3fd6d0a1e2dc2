package at.dorvimex.SchwedenApp;

import org.junit.Test;
import org.junit.runner.RunWith;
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
		// Needs the keystore under target and free port 443 on loopback.
		VendorServer server = new VendorServer(new File("stubs/sample"));
		try {
			MainActivity a = TestHilfe.starte();
			System.out.println(TestHilfe.bildschirm(a));
			if (System.getProperty("user") != null) {
				// A dialog must be open after start; otherwise getLatestAlertDialog gives null.
				ShadowAlertDialog.getLatestAlertDialog().dismiss();
				TestHilfe.anmelden(a, System.getProperty("user"), System.getProperty("pw", ""));
				System.out.println(TestHilfe.bildschirm(a));
			}
		} finally {
			// The server is stopped even if a step fails, so the port is free again.
			server.stop();
		}
	}
}
