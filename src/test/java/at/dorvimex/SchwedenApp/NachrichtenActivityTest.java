/*
 * Tests of push messages and the message list against the VendorServer from MitServer. Before each
 * test, max gets a message button (Btn=H), and the server's messages.txt holds user;date time text
 * lines, one of them for another user. angemeldet reports a Firebase token before login so that
 * the login can send it along, and hintergrundFertig waits for the app's background work on
 * AsyncTask's serial executor. The tests check that only max's messages show, newest first, and
 * that a MessageSync broadcast fetches only new ones while the screen is open. They also check
 * that a push sends that broadcast and raises a notification leading to the list.
 */
package at.dorvimex.SchwedenApp;

import static at.dorvimex.SchwedenApp.TestHilfe.anmelden;
import static at.dorvimex.SchwedenApp.TestHilfe.bildschirm;
import static at.dorvimex.SchwedenApp.TestHilfe.datei;
import static at.dorvimex.SchwedenApp.TestHilfe.dateien;
import static at.dorvimex.SchwedenApp.TestHilfe.starte;
import static at.dorvimex.SchwedenApp.TestHilfe.waehle;
import static at.dorvimex.SchwedenApp.TestHilfe.warte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class NachrichtenActivityTest extends MitServer {

	@Before
	public void benutzerUndNachrichten() throws Exception {
		// Anna's line on the server must never appear for max.
		dateien(daten, "users.txt", "max;geheim\n", "max/settings.txt", "Branch=Wien\nTitle=Max - Wien\nBtn=H\n",
				"messages.txt", "max;01.12.2026 10:00 Erste Nachricht\nanna;02.12.2026 11:00 Nicht für max\nmax;05.12.2026 09:00 Zweite Nachricht https://termine.vendor.example\n");
	}

	/** Firebase meldet ein neues Token, dann meldet sich max an. */
	private MainActivity angemeldet() throws Exception {
		// The token arrives before login, so it has to be stored and reported later together with
		// the user.
		Robolectric.setupService(PushService.class).onNewToken("token-1");
		MainActivity a = starte();
		waehle(0);
		anmelden(a, "max", "geheim");
		return a;
	}

	/** Wartet, bis alle Aufgaben im seriellen AsyncTask-Executor erledigt sind. */
	private static void hintergrundFertig() throws InterruptedException {
		AtomicBoolean fertig = new AtomicBoolean();
		// A marker queued on the serial executor runs only after every task queued before it, so
		// once it is set those tasks are done.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> fertig.set(true));
		warte(fertig::get);
	}

	@Test
	public void neuesTokenWirdGemerktUndMitDemBenutzerAngemeldet() throws Exception {
		angemeldet();
		hintergrundFertig();
		assertEquals("token-1", datei("PushReg.txt"));
		// The server maps the token to the logged-in user.
		assertEquals("max", server.devices.get("token-1"));
	}

	@Test
	public void nachrichtenNeuesteZuerstUndGelesen() throws Exception {
		MainActivity a = angemeldet();
		// Schon 60 Nachrichten, jede mit einer Leerzeile dahinter: die neuen kommen nach der 100. Zeile
		dateien(new File(a.getFilesDir(), "SchwedenApp"), "messages.txt", "01.11.2026 08:00 Alte Nachricht\n\r".repeat(60));
		// Btn=H is button 0 and opens NachrichtenActivity.
		a.findViewById(0).performClick();
		ActivityController<NachrichtenActivity> k = Robolectric.buildActivity(NachrichtenActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		NachrichtenActivity n = k.get();
		// Messages load in the background; waiting for the first text before draining the executor
		// keeps the later reads stable.
		warte(() -> bildschirm(n).contains("Erste Nachricht"));
		hintergrundFertig();
		String s = bildschirm(n);
		// Newest first: a header, then each message text followed by its date and time line.
		assertTrue(s, s.indexOf("TextView: Nachrichten\nTextView: Zweite Nachricht https://termine.vendor.example\nTextView: 05.12.2026 09:00\n") >= 0);
		assertTrue(s, s.indexOf("Zweite Nachricht") < s.indexOf("Erste Nachricht"));
		assertFalse(s.contains("Nicht für max"));

		// Gelesen: MessageSync holt nur die neue Nachricht
		Files.write(new File(daten, "messages.txt").toPath(), "max;10.12.2026 12:00 Dritte Nachricht\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
		LocalBroadcastManager.getInstance(n).sendBroadcast(new Intent("MessageSync"));
		warte(() -> bildschirm(n).contains("Dritte Nachricht"));
		s = bildschirm(n);
		assertTrue(s, s.indexOf("Dritte Nachricht") < s.indexOf("Zweite Nachricht"));
		// Erste Nachricht appears once, so messages already read are not added twice.
		assertEquals(s, s.indexOf("Erste Nachricht"), s.lastIndexOf("Erste Nachricht"));

		assertTrue(n.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(MainActivity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());

		// Geschlossen: MessageSync holt nichts mehr
		k.destroy();
		int anfragen = server.links.size();
		LocalBroadcastManager.getInstance(n).sendBroadcast(new Intent("MessageSync"));
		// Idling delivers the broadcast, and draining the executor lets any fetch it started reach
		// the server before counting.
		shadowOf(Looper.getMainLooper()).idle();
		hintergrundFertig();
		assertEquals(anfragen, server.links.size());
	}

	@Test
	public void pushZeigtBenachrichtigungDieDieNachrichtenOeffnet() throws Exception {
		starte();
		final AtomicBoolean sync = new AtomicBoolean();
		PushService p = Robolectric.setupService(PushService.class);
		// This receiver only records that onMessageReceived sent MessageSync.
		LocalBroadcastManager.getInstance(p).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sync.set(true);
			}
		}, new IntentFilter("MessageSync"));
		p.onMessageReceived(new RemoteMessage.Builder("fsvw1").build());
		warte(sync::get);
		assertTrue(sync.get());

		// The notification has id 1, and its PendingIntent carries Move=message.
		Notification n = shadowOf((NotificationManager) p.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("message", i.getStringExtra("Move"));
		// Berechtigungen schon erteilt: MainActivity fragt nicht nach
		shadowOf(p.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
		// Started with that extra, MainActivity goes straight on to NachrichtenActivity.
		MainActivity m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		assertEquals(NachrichtenActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}
}
