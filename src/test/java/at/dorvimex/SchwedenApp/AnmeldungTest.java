/*
 * Login tests. Each test writes users.txt, per-user settings.txt and images into daten, logs in
 * through MainActivity, and checks the title, the generated buttons, the stored UserSettings.txt
 * and the files copied to the app. They cover the order of errors for bad input, a second server
 * listed in servers.txt, web buttons that send credentials by POST, and switching between the
 * user's branches. Logout and failed logins must leave no UserSettings.txt and must show login
 * field 10011 again.
 */
package at.dorvimex.SchwedenApp;

import static at.dorvimex.SchwedenApp.TestHilfe.anmelden;
import static at.dorvimex.SchwedenApp.TestHilfe.bildschirm;
import static at.dorvimex.SchwedenApp.TestHilfe.datei;
import static at.dorvimex.SchwedenApp.TestHilfe.dateien;
import static at.dorvimex.SchwedenApp.TestHilfe.meldung;
import static at.dorvimex.SchwedenApp.TestHilfe.starte;
import static at.dorvimex.SchwedenApp.TestHilfe.waehle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AnmeldungTest extends MitServer {

	/** Passwort mit Zeichen, die in Formulardaten eigene Bedeutung haben. */
	private static final String PW = "ge&heim+%1";

	/** Benutzer max (Passwort PW) mit den Bildern des Beispielordners. */
	private void max(String settings) throws Exception {
		// The user leer has no settings file, which leads to the Konfiguration nicht gefunden
		// error.
		dateien(daten, "users.txt", "max;" + PW + "\nleer;pw\n", "max/settings.txt", settings);
		for (String bild : new String[] {"AppFix.jpg", "Kalender.png", "QRID.png"})
			Files.copy(Paths.get("stubs/sample/max", bild), new File(daten, "max/" + bild).toPath());
	}

	@Test
	public void anmeldungZeigtBenutzermenueBisZurAbmeldung() throws Exception {
		// The first settings line names the header image; Branch starts a block with its own title
		// and buttons.
		max("AppFix.jpg\nBranch=Wien\nTitle=Max - Wien\nBtnIcon=Kalender.png\nBtn=2;https://termine.vendor.example\nBtn=I\n");
		MainActivity a = starte();
		waehle(0);
		anmelden(a, "max", PW);
		assertEquals("Max - Wien", a.getTitle());
		String s = bildschirm(a);
		assertTrue(s, s.contains("ImageView ivHeader: Bild\n"));
		// User buttons get ids 0, 1 and so on in the order of their Btn lines; the fixed menu
		// buttons keep their ids from 10001 up.
		assertTrue(s, s.contains("Button 0: Webseite\nButton 1: QRID\nButton 10001: Abmelden\nButton 10006: Optionen\n"));
		// The stored login ends with server, user name and the unencoded password, which lets the
		// restart below stay logged in.
		assertTrue(datei("UserSettings.txt").endsWith("\nSRV=https://login.vendor.example\nUN=max\nPW=" + PW));
		// Das Passwort geht nur im Formular mit, auch für die Bilder
		assertFalse(server.links.toString(), server.links.toString().contains("auth_pwd"));
		// Each image named in the settings is copied into the app's files, including the QR image.
		assertNotNull(datei("AppFix.jpg"));
		assertNotNull(datei("Kalender.png"));
		assertNotNull(datei("QRID.png"));

		// Neustart: weiter angemeldet
		MainActivity b = starte();
		assertEquals("Max - Wien", b.getTitle());
		// 10001 logs out: the title returns to the main settings' branch title, and the stored
		// login and the copied images are removed.
		b.findViewById(10001).performClick();
		assertEquals("Fahrschule Beispiel Wien", b.getTitle());
		assertNull(datei("UserSettings.txt"));
		assertNull(datei("AppFix.jpg"));
		assertNotNull(b.findViewById(10011));
	}

	@Test
	public void fehlerDerAnmeldungMitIhrenMeldungen() throws Exception {
		max("Branch=Wien\nTitle=Max\nBtn=I\n");
		new File(daten, "max/QRID.png").delete();
		MainActivity a = starte();
		waehle(0);
		// Checks run in order: empty name first, then empty password, then the server's answers;
		// the empty text before ': ' in those answers is an empty dialog title.
		anmelden(a, "", "");
		assertEquals("Benutzername: Bitte geben Sie den Benutzernamen ein!", meldung());
		anmelden(a, "max", "");
		assertEquals("Passwort: Bitte geben Sie das Passwort ein!", meldung());
		anmelden(a, "max", "falsch");
		assertEquals(": Das Passwort ist nicht korrekt!", meldung());
		anmelden(a, "otto", "pw");
		assertEquals(": Benutzername konnte nicht gefunden werden!", meldung());
		anmelden(a, "leer", "pw");
		assertEquals(": Konfiguration nicht gefunden, bitte kontaktieren Sie Beispielfirma!", meldung());
		// QR-Ausweis im Menü, aber keine Datei am Server
		anmelden(a, "max", PW);
		// Name and password are accepted, but fetching the QR image fails, and the app stays
		// logged out.
		assertEquals(": Fehler beim Laden weiterer Daten vom Server!", meldung());
		assertNull(datei("UserSettings.txt"));
		assertNotNull(a.findViewById(10011));
	}

	@Test
	public void unbekannterBenutzerOhneQRAusweisAmGenanntenServer() throws Exception {
		// The user exists only on the server listed in servers.txt; the stored SRV records which
		// server answered.
		dateien(daten, "servers.txt", "https://login.vendor.example/zweit\n",
				"zweit/users.txt", "eva;pw\n", "zweit/eva/settings.txt", "Branch=Graz\nTitle=Eva - Graz\nBtn=5\n");
		MainActivity a = starte();
		waehle(0);
		anmelden(a, "eva", "pw");
		assertEquals("Eva - Graz", a.getTitle());
		assertTrue(datei("UserSettings.txt").contains("SRV=https://login.vendor.example/zweit"));
	}

	@Test
	public void benutzerButtonsMitZugangsdatenUndStandorten() throws Exception {
		// OptOvrBrowser=1 hides the Options button; the two Branch blocks give the user two
		// branches, and Graz uses Layout=1 with a labelled icon button.
		max("OptOvrBrowser=1\nBranch=Wien\nTitle=Max - Wien\nBtn=5\nBtn=6;https://verwaltung.vendor.example\nBtn=A;rdp.vendor.example\nBtn=I\n"
				+ "Branch=Graz\nTitle=Max - Graz\nLayout=1\nBtnBez=Termine\nBtnIcon=Kalender.png\nBtn=2;https://termine.vendor.example\n");
		MainActivity a = starte();
		waehle(0);
		anmelden(a, "max", PW);
		assertEquals("Max - Wien", a.getTitle());
		assertNull(a.findViewById(10006));
		// Mit Zugangsdaten immer im integrierten Browser, per POST
		a.findViewById(0).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		// Example: the password ge&heim+%1 is form-encoded as ge%26heim%2B%251, so & + and %
		// cannot break the POST body, and the link itself carries no credentials.
		assertEquals("https://login.vendor.example/ txtName=max&txtPW=ge%26heim%2B%251&auto=1", i.getStringExtra("webviewLink") + " " + i.getStringExtra("webviewPost"));
		a.findViewById(1).performClick();
		// Btn=6 also opens in the WebView, with a slash added after the host.
		assertEquals("https://verwaltung.vendor.example/", shadowOf(a).getNextStartedActivity().getStringExtra("webviewLink"));
		a.findViewById(2).performClick();
		// Btn=A only shows a message naming its host.
		assertEquals(": RDP starten (not implemented): rdp.vendor.example", meldung());
		a.findViewById(3).performClick();
		assertEquals(QRIDActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// 10003 reopens the branch choice; index 1 selects Graz, saved as 1 in
		// BranchChosenUser.txt, and that layout shows an ImageView and a TextView that share id 0.
		a.findViewById(10003).performClick();
		waehle(1);
		assertEquals("Max - Graz", a.getTitle());
		assertEquals("1", datei("BranchChosenUser.txt"));
		assertNotNull(((ImageView) a.findViewById(0)).getDrawable());
		assertTrue(bildschirm(a).contains("TextView 0: Termine\n"));
	}
}
