/*
 * Robolectric tests of MainActivity with no user logged in. They cover the menu built from the app
 * settings, the stored branch choice, and the Options dialog that picks either the in-app WebView
 * or an external browser. Further tests check the intents of the fixed buttons, the Facebook
 * fallback, the icon layout of the second branch, and the End and Back keys. klick clicks a view
 * and returns the intent it started. No server is used.
 */
package at.dorvimex.SchwedenApp;

import static at.dorvimex.SchwedenApp.TestHilfe.bildschirm;
import static at.dorvimex.SchwedenApp.TestHilfe.datei;
import static at.dorvimex.SchwedenApp.TestHilfe.starte;
import static at.dorvimex.SchwedenApp.TestHilfe.waehle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * getNextStartedActivity removes the intent it returns, so each click's intent is read once.
	 */
	private static Intent klick(MainActivity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void startZeigtHauptmenueAusAppSettings() {
		// Even before a branch is picked, the title and menu of the first branch, Wien, are shown.
		MainActivity a = starte();
		String s = bildschirm(a);
		assertEquals("Fahrschule Beispiel Wien", a.getTitle());
		// bildschirm lists views in order as type, optional id and text, so these checks also fix
		// the order of the buttons.
		assertTrue(s, s.contains("TextView: Standort: Wien\nButton 10003: Standort\nButton 0: Homepage\nButton 1: Link\nButton 2: Mail senden\n"));
		assertTrue(s, s.contains("Button 10: Nachrichten\nTextView: Benutzername:\nEditText 10011: []\nTextView: Passwort:\nEditText 10012: []\n"
				+ "Button 10004: Anmelden\nButton 10005: Login / QR Code\nButton 10006: Optionen\nButton 10002: Ende\n"));
	}

	@Test
	public void standortWahlWirdGemerktUndGelesen() throws Exception {
		MainActivity a = starte();
		// On the first start the branch dialog is open.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		waehle(1);
		assertEquals("Fahrschule Beispiel Graz", a.getTitle());
		assertEquals("1", datei("BranchChosenMain.txt"));

		// Resetting drops the old dialog, so the null check below shows that the second start
		// asked nothing.
		ShadowAlertDialog.reset();
		MainActivity b = starte();
		assertEquals("Fahrschule Beispiel Graz", b.getTitle());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		b.findViewById(10003).performClick();
		waehle(0);
		assertEquals("Fahrschule Beispiel Wien", b.getTitle());
		assertEquals("0", datei("BranchChosenMain.txt"));
	}

	@Test
	public void optionenWaehlenDenBrowserDerWebButtons() throws Exception {
		MainActivity a = starte();
		waehle(0);
		// With the default option, web button 0 opens WebViewActivity with the link in webviewLink
		// and no webviewPost, so the WebView uses loadUrl.
		Intent i = klick(a, 0);
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("https://www.vendor.example", i.getStringExtra("webviewLink"));
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
		WebView web = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://www.vendor.example", shadowOf(web).getLastLoadedUrl());
		// A WebViewClient must be set so that followed links stay in the WebView.
		assertNotNull(shadowOf(web).getWebViewClient());

		a.findViewById(10006).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Einstellungen", shadowOf(d).getTitle());
		// Item 1 picks the external browser; it is saved as 1 in Options.txt, and afterwards
		// button 0 sends ACTION_VIEW with the plain URL.
		shadowOf(d).clickOnItem(1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", datei("Options.txt"));
		i = klick(a, 0);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://www.vendor.example", i.getDataString());

		// Menütaste: derselbe Dialog, die Wahl von vorhin ist markiert
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The menu key opens the same dialog with the saved choice checked.
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void buttonsStartenIhreIntents() {
		MainActivity a = starte();
		waehle(0);
		// Each button builds its intent from an action and data: web link, mail, phone call, SMS,
		// map query and the Facebook app URI; 8 to 10 start the app's own activities.
		Intent i = klick(a, 1);
		assertEquals(Intent.ACTION_VIEW + " http://www.vendor.example/kurse", i.getAction() + " " + i.getDataString());
		i = klick(a, 2);
		assertEquals(Intent.ACTION_SENDTO + " mailto:office@vendor.example", i.getAction() + " " + i.getDataString());
		i = klick(a, 3);
		assertEquals(Intent.ACTION_CALL + " tel:+4311234567", i.getAction() + " " + i.getDataString());
		i = klick(a, 4);
		assertEquals(Intent.ACTION_VIEW + " sms:+436641234567", i.getAction() + " " + i.getDataString());
		i = klick(a, 5);
		// The address goes into the q parameter as given, with its spaces unencoded.
		assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?q=Hauptstrasse 1, 1010 Wien", i.getAction() + " " + i.getDataString());
		i = klick(a, 7);
		assertEquals(Intent.ACTION_VIEW + " fb://page/fahrschule.beispiel", i.getAction() + " " + i.getDataString());
		assertEquals(AnhaengerActivity.class.getName(), klick(a, 8).getComponent().getClassName());
		assertEquals(FBuchActivity.class.getName(), klick(a, 9).getComponent().getClassName());
		assertEquals(NachrichtenActivity.class.getName(), klick(a, 10).getComponent().getClassName());
	}

	@Test
	public void facebookOhneAppOeffnetDieWebseite() {
		MainActivity a = starte();
		waehle(0);
		// With checkActivities on, Robolectric starts only intents that resolve; only the http
		// Facebook page is registered, so the fb: URI fails and the button falls back to the web
		// page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Browser";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/fahrschule.beispiel")), browser);
		assertEquals("http://www.facebook.com/fahrschule.beispiel", klick(a, 7).getDataString());
	}

	@Test
	public void dreiSpaltenMitIconsUndBeschriftungen() {
		MainActivity a = starte();
		// Branch Graz shows each button as an ImageView plus a TextView with the same id.
		waehle(1);
		String s = bildschirm(a);
		assertTrue(s, s.contains("TextView: Willkommen in Graz\nImageView 2: Bild\nTextView 2: Webseite\nImageView 3: Bild\nTextView 3: QR Code\n"));
		assertNotNull(((ImageView) a.findViewById(7)).getDrawable());
		assertTrue(s, s.contains("TextView 7: Nachrichten\n"));
	}

	@Test
	public void endeUndZurueckFuehrenZumStartbildschirm() {
		MainActivity a = starte();
		waehle(0);
		// Ende sends the home screen intent instead of finishing.
		Intent i = klick(a, 10002);
		assertTrue(i.getAction().equals(Intent.ACTION_MAIN) && i.hasCategory(Intent.CATEGORY_HOME));
		// Back is consumed (true) and does the same, while the activity stays alive.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(a.isFinishing());
	}
}
