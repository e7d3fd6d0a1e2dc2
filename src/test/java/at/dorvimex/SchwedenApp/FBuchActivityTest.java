/*
 * Robolectric tests of the logbook screen FBuchActivity, driven entirely through AlertDialogs: the
 * protocol choice, the entry dialog (date, km from, km to, plate), error dialogs, the delete
 * confirmation and the export hint. The helpers fill the newest dialog, click a button and idle
 * the main looper, so follow-up dialogs exist before the next step reads getLatestAlertDialog.
 * tabelle flattens the table, so assertions compare whole rows, including the totals row. Entries
 * are checked against their neighbours by date and km, saved as one semicolon line each in a file
 * per protocol, and read back when the screen opens again. Unlike the other suites, no server is
 * used.
 */
package at.dorvimex.SchwedenApp;

import static at.dorvimex.SchwedenApp.TestHilfe.datei;
import static at.dorvimex.SchwedenApp.TestHilfe.meldung;
import static at.dorvimex.SchwedenApp.TestHilfe.starte;
import static at.dorvimex.SchwedenApp.TestHilfe.waehle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FBuchActivityTest {

	/**
	 * The branch dialog appears only while no branch is stored. The newest dialog stays reported
	 * within a test, so a second call needs ShadowAlertDialog.reset() first, or waehle would act
	 * on a stale dialog.
	 */
	private static FBuchActivity fahrtenbuch() {
		MainActivity a = starte();
		if (ShadowAlertDialog.getLatestAlertDialog() != null)
			waehle(0);
		// Button 9 starts FBuchActivity, as MainActivityTest also checks.
		a.findViewById(9).performClick();
		return Robolectric.buildActivity(FBuchActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	/** Füllt den offenen Eingabedialog (null: Feld bleibt) und drückt den Button. */
	private static void eingabe(int button, String datum, String kmvon, String kmbis, String kz) {
		// This always takes the newest dialog, so after an error that dialog must be confirmed
		// before the entry dialog is filled again.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String[] werte = {datum, kmvon, kmbis, kz};
		int[] felder = {R.id.et_Datum, R.id.et_kmvon, R.id.et_kmbis, R.id.et_KZ};
		// felder and werte are parallel arrays; a null keeps the prefilled text, such as km from
		// taken over from the previous entry.
		for (int i = 0; i < felder.length; i++)
			if (werte[i] != null)
				((EditText) d.findViewById(felder[i])).setText(werte[i]);
		d.getButton(button).performClick();
		// Idling runs work posted by the click, such as closing the dialog and showing an error or
		// confirmation, before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fehlerBestaetigen() {
		// Clicks the positive button of whichever dialog is newest, which also confirms a deletion
		// or the export hint.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Die Zeilen der Tabelle, je Zeile die Spalten Datum bis Kennzeichen. */
	private static String tabelle(FBuchActivity f) {
		StringBuilder sb = new StringBuilder();
		TableLayout t = f.findViewById(R.id.tableLayout1);
		// Row 0 is the header and is skipped; each later row, the totals row included, must have
		// five TextViews. The totals row holds only the km sum, e.g. 50 + 1.075 gives |||1.125|.
		for (int i = 1; i < t.getChildCount(); i++) {
			TableRow r = (TableRow) t.getChildAt(i);
			for (int j = 0; j < 5; j++)
				sb.append(((TextView) r.getChildAt(j)).getText()).append(j < 4 ? "|" : "\n");
		}
		return sb.toString();
	}

	@Test
	public void protokollWaehlenEintragenUndWiederLesen() throws Exception {
		FBuchActivity f = fahrtenbuch();
		// Index 1 of the protocol list is L17, 1. Protokoll; the choice is saved, and its entries
		// go to FBL171.txt.
		waehle(1);
		assertEquals("L17, 1. Protokoll - 1000 km", ((Button) f.findViewById(R.id.btn_chsfb)).getText());
		assertEquals("1", datei("FBChosen.txt"));

		f.findViewById(R.id.btn_new).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The entry dialog prefills today's date as dd.MM.yyyy.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), ((EditText) d.findViewById(R.id.et_Datum)).getText().toString());
		eingabe(DialogInterface.BUTTON_POSITIVE, "01.03.2026", "12000", "12050", "w-123ab");
		f.findViewById(R.id.btn_new).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		// A new entry starts at the previous km to (12050) and the previous plate, which was
		// uppercased on saving.
		assertEquals("12050", ((EditText) d.findViewById(R.id.et_kmvon)).getText().toString());
		assertEquals("W-123AB", ((EditText) d.findViewById(R.id.et_KZ)).getText().toString());
		eingabe(DialogInterface.BUTTON_POSITIVE, "02.03.2026", null, "13125", null);
		// Km are shown with thousands dots, and each difference is computed: 12.050 - 12.000 = 50
		// and 13.125 - 12.050 = 1.075.
		assertEquals("01.03.2026|12.000|12.050|50|W-123AB\n02.03.2026|12.050|13.125|1.075|W-123AB\n|||1.125|\n", tabelle(f));
		// The file keeps raw numbers without dots.
		assertTrue(datei("FBL171.txt").startsWith("01.03.2026;12000;12050;W-123AB;"));

		// Neu geöffnet: ohne Auswahl, gelesen aus FBL171.txt
		ShadowAlertDialog.reset();
		FBuchActivity g = fahrtenbuch();
		// With FBChosen.txt present, no protocol dialog appears, and the same rows are read back.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(tabelle(f), tabelle(g));
	}

	@Test
	public void pruefungenBeimEintragen() {
		FBuchActivity f = fahrtenbuch();
		waehle(0);
		f.findViewById(R.id.btn_new).performClick();
		// 31.12.2013 is refused as invalid, although it is a real calendar date.
		eingabe(DialogInterface.BUTTON_POSITIVE, "31.12.2013", "100", "200", "A");
		assertEquals("Fehler: Bitte geben Sie ein gültiges Datum an.", meldung());
		fehlerBestaetigen();
		// An empty km field counts as not greater than 0.
		eingabe(DialogInterface.BUTTON_POSITIVE, "01.03.2026", "", null, null);
		assertEquals("Fehler: Der 'km-Stand von' muss größer als 0 sein.", meldung());
		fehlerBestaetigen();
		eingabe(DialogInterface.BUTTON_POSITIVE, null, "100", "", null);
		assertEquals("Fehler: Der 'km-Stand bis' muss größer als 0 sein.", meldung());
		fehlerBestaetigen();
		eingabe(DialogInterface.BUTTON_POSITIVE, null, null, "100", null);
		// Equal values fail, because km to must be strictly greater.
		assertEquals("Fehler: Der 'km-Stand bis' (100) muss größer sein, als 'km-Stand von' (100).", meldung());
		fehlerBestaetigen();
		eingabe(DialogInterface.BUTTON_POSITIVE, null, null, "1200", null);
		// After skipping the first row, only the totals row is left: 1200 - 100 = 1.100.
		assertEquals("|||1.100|\n", tabelle(f).substring(tabelle(f).indexOf('\n') + 1));

		f.findViewById(R.id.btn_new).performClick();
		// 28.02 lies before the previous entry's 01.03; the plate A from the prefill stays.
		eingabe(DialogInterface.BUTTON_POSITIVE, "28.02.2026", "1200", "1300", null);
		assertEquals("Fehler: Das Datum (28.02.2026) muss nach dem vorigen Eintrag sein (01.03.2026)!", meldung());
		fehlerBestaetigen();
		// A km from of 1100 is below the previous km to of 1200; the date 02.03 typed here stays
		// for the next try.
		eingabe(DialogInterface.BUTTON_POSITIVE, "02.03.2026", "1100", null, null);
		assertEquals("Fehler: Der 'km-Stand von' (1.100) muss nach dem vorigen Eintrag sein (1.200)!", meldung());
		fehlerBestaetigen();
		// Anderes Kennzeichen: der km-Stand des anderen Autos gilt nicht
		eingabe(DialogInterface.BUTTON_POSITIVE, null, null, null, "B");
		assertTrue(tabelle(f).contains("02.03.2026|1.100|1.300|200|B\n"));
	}

	@Test
	public void eintragAendernUndLoeschen() throws Exception {
		FBuchActivity f = fahrtenbuch();
		waehle(0);
		f.findViewById(R.id.btn_new).performClick();
		eingabe(DialogInterface.BUTTON_POSITIVE, "01.03.2026", "100", "200", "A");
		f.findViewById(R.id.btn_new).performClick();
		eingabe(DialogInterface.BUTTON_POSITIVE, "05.03.2026", null, "300", null);

		// The first entry's row has id 0, and clicking it opens the change dialog.
		f.findViewById(R.id.tableLayout1).findViewById(0).performClick();
		assertEquals("Eintrag ändern", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// When editing, km to must not pass the next entry's km from: 250 > 200 fails.
		eingabe(DialogInterface.BUTTON_POSITIVE, null, null, "250", null);
		assertEquals("Fehler: Der 'km-Stand bis' (250) muss vor dem nächsten Eintrag sein (200)!", meldung());
		fehlerBestaetigen();
		// The date may not lie after the next entry's date either.
		eingabe(DialogInterface.BUTTON_POSITIVE, "06.03.2026", null, "150", null);
		assertEquals("Fehler: Das Datum (06.03.2026) muss vor dem nächsten Eintrag sein (05.03.2026)!", meldung());
		fehlerBestaetigen();
		// Within both limits: 100 to 150, a difference of 50.
		eingabe(DialogInterface.BUTTON_POSITIVE, "01.03.2026", null, "150", null);
		assertTrue(tabelle(f).startsWith("01.03.2026|100|150|50|A\n"));

		f.findViewById(R.id.tableLayout1).findViewById(0).performClick();
		// The neutral button of the change dialog asks for deletion, and the positive button of
		// the confirmation deletes.
		eingabe(DialogInterface.BUTTON_NEUTRAL, null, null, null, null);
		assertEquals("Löschen bestätigen: Sie wollen den Eintrag vom 01.03.2026 löschen. Sind Sie sicher?", meldung());
		fehlerBestaetigen();
		assertEquals("05.03.2026|200|300|100|A\n|||100|\n", tabelle(f));
		// After deleting, the file holds only the remaining entry; protocol 0 is stored in
		// FBL.txt.
		assertEquals("05.03.2026;200;300;A;;;\n", datei("FBL.txt"));

		// Löschen abgebrochen (Zurück-Taste): der Eintrag lässt sich wieder öffnen
		f.findViewById(R.id.btn_new).performClick();
		eingabe(DialogInterface.BUTTON_POSITIVE, "06.03.2026", null, "400", "B");
		f.findViewById(R.id.tableLayout1).findViewById(0).performClick();
		eingabe(DialogInterface.BUTTON_NEUTRAL, null, null, null, null);
		// Cancelling the confirmation must leave the entry intact and openable.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		f.findViewById(R.id.tableLayout1).findViewById(0).performClick();
		assertEquals("Eintrag ändern", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Leeres Kennzeichen: die leeren Zeilen nach dem letzten Eintrag zählen nicht
		eingabe(DialogInterface.BUTTON_POSITIVE, null, null, null, "");
		// Clearing the first entry's plate leaves its row with an empty plate while the second row
		// keeps B.
		assertTrue(tabelle(f).startsWith("05.03.2026|200|300|100|\n06.03.2026|300|400|100|B\n"));
	}

	@Test
	public void exportNachHinweisUndTeilen() throws Exception {
		// Wie auf dem Gerät liegt der Download-Ordner im externen Speicher
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
		FBuchActivity f = fahrtenbuch();
		waehle(0);
		f.findViewById(R.id.btn_new).performClick();
		// 1350 - 100 = 1.250 km, which the HTML below must contain.
		eingabe(DialogInterface.BUTTON_POSITIVE, "01.03.2026", "100", "1350", "A");

		// The first export shows a hint; confirming it writes Warning.txt, so the second export
		// below goes straight to sharing.
		f.findViewById(R.id.btn_export).performClick();
		assertTrue(meldung().startsWith("Wichtiger Hinweis!: Das Fahrtenbuch kann nur in ausgedruckter"));
		fehlerBestaetigen();
		assertEquals("1", datei("Warning.txt"));
		// The export is written as FProto.htm into the public Downloads folder and read here as
		// UTF-8.
		String html = new String(Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FProto.htm").toPath()), "UTF-8");
		assertTrue(html.contains("<title>Fahrtenprotokoll L (Duale Ausbildung)</title>"));
		assertTrue(html.contains(">01.03.2026</td>") && html.contains(">1.250</div>") && html.contains(">1.350</div>"));

		// Sharing goes through a chooser that wraps ACTION_SEND with the file as a content URI;
		// the authority is the package name plus .fproto, as FProtoProvider builds it.
		Intent auswahl = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, auswahl.getAction());
		assertEquals("Exportieren nach", auswahl.getStringExtra(Intent.EXTRA_TITLE));
		Intent senden = auswahl.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " text/html", senden.getAction() + " " + senden.getType());
		Uri uri = senden.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://at.dorvimex.SchwedenApp.fproto/downloads/FProto.htm", uri.toString());
		// Reading through the content resolver shows that the URI leads back to the written file.
		assertTrue(new String(f.getContentResolver().openInputStream(uri).readAllBytes(), "UTF-8").contains(">1.250</div>"));

		// Zweiter Export ohne Hinweis
		ShadowAlertDialog.reset();
		f.findViewById(R.id.btn_export).performClick();
		// The second export shows no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(f).getNextStartedActivity().getAction());
	}
}
