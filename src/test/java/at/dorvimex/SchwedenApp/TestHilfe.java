package at.dorvimex.SchwedenApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Gemeinsame Helfer der Tests und des Startbefehls. */
public class TestHilfe {

	/** Startet MainActivity wie der Launcher. */
	public static MainActivity starte() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Wählt im offenen Auswahldialog (Standort, Protokoll) den Eintrag. */
	public static void waehle(int eintrag) {
		// Clicks in the most recently shown AlertDialog, so the wanted dialog must be the latest
		// one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(eintrag);
	}

	/** Meldet über die Felder 10011/10012 und den Button 10004 an und wartet auf das Ergebnis. */
	public static void anmelden(Activity a, String name, String passwort) throws InterruptedException {
		((EditText) a.findViewById(10011)).setText(name);
		((EditText) a.findViewById(10012)).setText(passwort);
		a.findViewById(10004).performClick();
		warteAufAnmeldung();
	}

	/** Titel und Text des zuletzt gezeigten Dialogs. */
	public static String meldung() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Title and message joined by ": ", as in "Scan fehlgeschlagen: ..." in ScanActivityTest.
		return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	/** Inhalt einer Datei im Datenordner der App, null wenn es sie nicht gibt. */
	public static String datei(String name) throws Exception {
		// The app keeps its files under filesDir/SchwedenApp.
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "SchwedenApp/" + name);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	/** Lässt Hintergrundaufgaben und den Haupt-Looper laufen, bis die Bedingung gilt (höchstens 10 s). */
	public static void warte(BooleanSupplier bedingung) throws InterruptedException {
		// 400 rounds of 25 ms give the 10 s limit; on timeout it returns without failing, and the
		// caller's assertion reports it.
		for (int i = 0; i < 400 && !bedingung.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// One more idle runs tasks posted during the last round even when the condition already
		// held.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Wartet, bis die Anmeldung (ihr Fortschrittsdialog) fertig ist. */
	public static void warteAufAnmeldung() throws InterruptedException {
		// Some dialog must have been shown before, otherwise getLatestDialog is null; done when it
		// is hidden or is not a ProgressDialog.
		warte(() -> !ShadowDialog.getLatestDialog().isShowing() || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
	}

	/** Legt Dateien an: Pfad, Inhalt, Pfad, Inhalt, ... */
	public static File dateien(File ordner, String... pfadInhalt) throws Exception {
		// Arguments come in pairs; an odd count throws ArrayIndexOutOfBoundsException at the last
		// path. Existing files are overwritten.
		for (int i = 0; i < pfadInhalt.length; i += 2) {
			File f = new File(ordner, pfadInhalt[i]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), pfadInhalt[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		return ordner;
	}

	/** Titel und jede Ansicht des Bildschirms der Reihe nach, mit ihrer Id, dazu ein offener Dialog. */
	public static String bildschirm(Activity a) {
		StringBuilder sb = new StringBuilder("== " + a.getTitle() + " ==\n");
		ansichten(a.findViewById(android.R.id.content), sb);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d.isShowing()) {
			sb.append("Dialog: ").append(shadowOf(d).getTitle()).append(" ").append(shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage());
			ListView liste = d.getListView();
			// Dialogs without a list or adapter add no items.
			for (int i = 0; liste != null && liste.getAdapter() != null && i < liste.getAdapter().getCount(); i++)
				sb.append(" [").append(liste.getAdapter().getItem(i)).append("]");
			sb.append("\n");
		}
		return sb.toString();
	}

	private static void ansichten(View v, StringBuilder sb) {
		// Ids from 0x7f000000 up are printed by resource name, others as numbers such as 10005;
		// views without an id get none.
		String id = v.getId() == View.NO_ID ? "" : " " + (v.getId() >= 0x7f000000 ? v.getResources().getResourceEntryName(v.getId()) : v.getId());
		if (v instanceof TextView) {
			// EditText contents are shown in brackets so that empty fields stay visible.
			sb.append(v.getClass().getSimpleName()).append(id).append(": ").append(v instanceof EditText ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText()).append("\n");
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			// ImageViews without a drawable are left out.
			sb.append(v.getClass().getSimpleName()).append(id).append(": Bild\n");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				ansichten(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
