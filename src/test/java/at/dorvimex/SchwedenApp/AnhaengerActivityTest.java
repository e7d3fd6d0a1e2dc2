/*
 * Robolectric tests for the trailer licence calculator, reached from main menu button 8 and, after
 * login, from a user button. Each case fills the seven inputs of AnhaengerActivity through
 * auswerten, clicks evaluate and compares the dialog that follows. Cases run one after another on
 * the same activity, and each call overwrites every field. The login test also opens the QR ID
 * screen and checks that its back key leads to MainActivity. Through MitServer, every test gets
 * its own daten folder and server.
 */
package at.dorvimex.SchwedenApp;

import static at.dorvimex.SchwedenApp.TestHilfe.anmelden;
import static at.dorvimex.SchwedenApp.TestHilfe.dateien;
import static at.dorvimex.SchwedenApp.TestHilfe.meldung;
import static at.dorvimex.SchwedenApp.TestHilfe.starte;
import static at.dorvimex.SchwedenApp.TestHilfe.waehle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AnhaengerActivityTest extends MitServer {

	/**
	 * Starts MainActivity, picks the first branch in the opening dialog, clicks button 8 and
	 * builds AnhaengerActivity from the intent that click recorded; getNextStartedActivity removes
	 * that intent, so it can be read only once.
	 */
	private static AnhaengerActivity rechner() {
		MainActivity a = starte();
		waehle(0);
		a.findViewById(8).performClick();
		return Robolectric.buildActivity(AnhaengerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	/** Werte eintragen (leer: kein Wert), auswerten, Titel und Text der Antwort. */
	private static String auswerten(AnhaengerActivity r, boolean gelaendegaengig, String zugHg, String zugEg, String zugAl, boolean gebremst, String anhHg, String anhMg) {
		((CheckBox) r.findViewById(10116)).setChecked(gelaendegaengig);
		((EditText) r.findViewById(10111)).setText(zugHg);
		((EditText) r.findViewById(10112)).setText(zugEg);
		((EditText) r.findViewById(10113)).setText(zugAl);
		((CheckBox) r.findViewById(10117)).setChecked(gebremst);
		((EditText) r.findViewById(10114)).setText(anhHg);
		((EditText) r.findViewById(10115)).setText(anhMg);
		// An empty string leaves a field without a value, which the checks report as a missing
		// entry (see eingabenWerdenDerReiheNachGeprueft).
		r.ButtonAuswert.performClick();
		return meldung();
	}

	@Test
	public void fuehrerscheinklassen() {
		AnhaengerActivity r = rechner();
		assertTrue(TestHilfe.bildschirm(r).contains("TextView: Welche Führerscheinklassen benötige ich?\nTextView: Zugfahrzeug:\nCheckBox 10116: Geländegängig"));
		// Base case: permitted totals of 2000 and 750 kg with an unbraked 600 kg trailer; only
		// here is the full dialog text compared, and the other cases check just the leading class.
		assertEquals("B: Für diese Fahrzeugkombination ist der Führerschein der Klasse B ausreichend.", auswerten(r, false, "2000", "1400", "1500", false, "750", "600"));
		// Differs from the base case only in own weight (1000 instead of 1400), and that alone
		// makes the combination not permitted.
		assertTrue(auswerten(r, false, "2000", "1000", "1500", false, "750", "600").startsWith("Nicht zulässig"));
		// Only the trailer values change here (1000/800, still unbraked).
		assertTrue(auswerten(r, false, "2000", "1400", "1500", false, "1000", "800").startsWith("Nicht zulässig"));
		// With the braked box ticked, a 1400 kg trailer behind the base vehicle still needs only
		// class B.
		assertTrue(auswerten(r, false, "2000", "1400", "1500", true, "1400", "1200").startsWith("B:"));
		// Combined permitted totals grow from 2000+1400=3400 through 2500+1600=4100 to
		// 3000+2000=5000, and the answer moves from B to B + Code 96 oder BE and then to B + BE.
		assertTrue(auswerten(r, false, "2500", "1800", "2000", true, "1600", "1500").startsWith("B + Code 96 oder BE:"));
		assertTrue(auswerten(r, false, "3000", "2000", "2500", true, "2000", "1800").startsWith("B + BE:"));
		// Anhänger schwerer als das Zugfahrzeug: nur geländegängig bis zum 1,5-fachen
		assertTrue(auswerten(r, false, "1000", "800", "1500", true, "1400", "1400").startsWith("Nicht zulässig"));
		// Same values as the line before, with only the off-road box ticked.
		assertTrue(auswerten(r, true, "1000", "800", "1500", true, "1400", "1400").startsWith("B:"));
	}

	@Test
	public void eingabenWerdenDerReiheNachGeprueft() {
		AnhaengerActivity r = rechner();
		assertEquals("Fehler: Bitte geben Sie einen gültigen Wert für das höchstzulässige Gesamtgewicht des Zugfahrzeuges an!", auswerten(r, false, "", "", "", false, "", ""));
		// 3600 is a valid number but exceeds the 3500 kg limit for the towing vehicle.
		assertTrue(auswerten(r, false, "3600", "", "", false, "", "").contains("nur Kraftfahrzeuge bis max. 3500 kg"));
		assertTrue(auswerten(r, false, "2000", "", "", false, "", "").contains("Wert für das Eigengewicht des Zugfahrzeuges"));
		// Own weight equal to the total (2000/2000) is rejected, because it must be strictly
		// smaller.
		assertTrue(auswerten(r, false, "2000", "2000", "", false, "", "").contains("Eigengewicht des Zugfahrzeuges muss kleiner sein"));
		assertTrue(auswerten(r, false, "2000", "1400", "", false, "", "").contains("Wert für das höchstzulässige Gesamtgewicht des Anhängers"));
		assertTrue(auswerten(r, false, "2000", "1400", "", false, "3600", "").contains("Gesamtgewicht von mehr als 3500 kg"));
		assertTrue(auswerten(r, false, "2000", "1400", "", false, "750", "").contains("Wert für das tatsächliche"));
		// The actual trailer weight of 800 is above its permitted 750.
		assertTrue(auswerten(r, false, "2000", "1400", "", false, "750", "800").contains("kleiner sein als das höchstzulässige Gesamtgewicht des Anhängers"));
		// All fields are filled, and a towing allowance of 500 is below the trailer's 750.
		assertTrue(auswerten(r, false, "2000", "1400", "500", false, "750", "600").contains("kleiner sein als die höchstzulässige Anhängelast"));
		// The Enter key below goes to 10115, which is expected to hold focus at this point.
		assertTrue(r.findViewById(10115).hasFocus());
		// Eingabetaste im letzten Feld wertet aus
		((EditText) r.findViewById(10113)).setText("1500");
		// With the allowance corrected to 1500, every value matches the base case of
		// fuehrerscheinklassen, so evaluating by Enter gives B.
		r.findViewById(10115).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(meldung().startsWith("B:"));
	}

	@Test
	public void qrAusweisUndRechnerNachDerAnmeldung() throws Exception {
		// users.txt holds name;password lines; the two Btn lines become buttons 0 and 1 in their
		// order, as the clicks below show.
		dateien(daten, "users.txt", "max;geheim\n", "max/settings.txt", "Branch=Wien\nTitle=Max - Wien\nBtn=I\nBtn=E\n");
		// The QR image must exist in the user's folder for a login with a QR button to succeed;
		// AnmeldungTest shows the error when it is missing.
		Files.copy(Paths.get("stubs/sample/max/QRID.png"), new File(daten, "max/QRID.png").toPath());
		MainActivity a = starte();
		waehle(0);
		anmelden(a, "max", "geheim");
		a.findViewById(1).performClick();
		AnhaengerActivity r = Robolectric.buildActivity(AnhaengerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertNotNull(r.findViewById(10111));

		// Button 0 (Btn=I) opens QRIDActivity, whose first content child holds the image fetched
		// at login.
		a.findViewById(0).performClick();
		QRIDActivity q = Robolectric.buildActivity(QRIDActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		RelativeLayout inhalt = (RelativeLayout) ((RelativeLayout) q.findViewById(R.id.rlContent)).getChildAt(0);
		assertNotNull(((ImageView) inhalt.getChildAt(0)).getDrawable());
		// The back key in the QR screen starts MainActivity.
		q.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), shadowOf(q).getNextStartedActivity().getComponent().getClassName());
	}
}
