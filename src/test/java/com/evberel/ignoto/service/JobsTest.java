/*
 * Drives whole user jobs end to end under Robolectric: MainActivity and MessageService run against
 * an IgnotoServer, and Stranger clients play the other users. startServer gives the media player a
 * notification sound and starts the server; launch builds the activity, takes the service intent
 * it started and runs the service by hand, and stopAll tears down whatever was built. Because
 * socket traffic comes on other threads, waitFor alternates real sleeps with idling the main
 * looper until a condition holds or ten seconds pass. shown, statusShows and latestToast read back
 * what the screen shows.
 */
package com.evberel.ignoto.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evberel.ignoto.MainActivity;
import com.evberel.ignoto.R;
import com.evberel.ignoto.SettingsActivity;
import com.evberel.ignoto.server.IgnotoServer;
import com.evberel.ignoto.utils.GcmUtils;
import com.evberel.ignoto.utils.Prefs;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The jobs of the app, each through MainActivity and MessageService against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final Prefs mPrefs = new Prefs(mContext);
	/**
	 * Every Stranger made is kept here so stopAll can close it.
	 */
	private final List<Stranger> mStrangers = new ArrayList<Stranger>();
	private IgnotoServer mServer;
	private ActivityController<MainActivity> mActivityController;
	private ServiceController<MessageService> mServiceController;
	private MainActivity mActivity;
	private MessageService mService;

	@Before
	public void startServer() throws Exception {
		// The device's part: a default notification sound that the media player can play.
		Uri sound = Uri.parse("file:///system/media/audio/notifications/default.ogg");
		Settings.System.putString(mContext.getContentResolver(), Settings.System.NOTIFICATION_SOUND, sound.toString());
		// Media info is given for both the settings default notification URI and the file URI
		// written to that setting, so either can be prepared by the media player (100 ms long, no
		// preparation delay).
		for (Uri uri : new Uri[] { RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), sound })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext, uri), new ShadowMediaPlayer.MediaInfo(100, 0));
		// Every test but the unsupported one keeps this server with the default version.
		mServer = new IgnotoServer(994, IgnotoServer.DEFAULT_VERSION);
		mServer.start();
	}

	@After
	public void stopAll() throws Exception {
		// Tests that never call launch leave both controllers null.
		if (mActivityController != null)
			mActivityController.pause().stop().destroy();
		if (mServiceController != null)
			mServiceController.destroy();
		for (Stranger stranger : mStrangers)
			stranger.close();
		mServer.stop();
	}

	/** What Android does at a start: the launcher activity, then the service it asked for. */
	private void launch() {
		mActivityController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mActivityController.get();
		// Robolectric only records startService, so the intent is taken from the application and
		// the service is created and given one start command here.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
		mServiceController = Robolectric.buildService(MessageService.class, started).create().startCommand(0, 1);
		mService = mServiceController.get();
	}

	private void start() throws Exception {
		launch();
		// Waiting for the disconnected status text lets each test begin from a known, unpaired
		// state.
		waitFor("the server's status", () -> statusShows("disconnected"));
	}

	private Stranger stranger(String mode) throws Exception {
		// Names follow the list size, stranger0, stranger1 and so on, so each is distinct.
		Stranger stranger = new Stranger("stranger" + mStrangers.size());
		mStrangers.add(stranger);
		stranger.send("connect", mode, null);
		// The stranger must be waiting before the user connects, so the server's pairing has one
		// order.
		stranger.expect("status", "waiting");
		return stranger;
	}

	/** The user and a stranger, paired by the server. */
	private Stranger pair() throws Exception {
		start();
		Stranger stranger = stranger("talk");
		// The user connects second, so the waiting stranger is the one paired.
		menu(R.id.menu_connect);
		stranger.expect("status", "connected");
		waitFor("connected", () -> statusShows("connected"));
		return stranger;
	}

	private void menu(int id) {
		shadowOf(mActivity).clickMenuItem(id);
		// Idling runs what the click posted to the main looper before the test reads the screen.
		shadowOf(getMainLooper()).idle();
	}

	private boolean statusShows(String status) {
		String text = ((TextView) mActivity.findViewById(R.id.status_text)).getText().toString();
		// Texts come from the server's STATUS_TEXTS, so no test spells them out.
		return IgnotoServer.STATUS_TEXTS.get(status).equals(text);
	}

	private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Real time bounds the loop, 10 s in all with 20 ms sleeps, while each pass runs 100 ms of
		// looper time; the timeout message adds the shown rows and the status text once an
		// activity exists.
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(20)) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what + (mActivity == null ? "" : shown() + " "
					+ ((TextView) mActivity.findViewById(R.id.status_text)).getText()), System.currentTimeMillis() < end);
		}
	}

	/** The chat list as shown: each row's text, and the name of its status icon after a slash. */
	private List<String> shown() {
		ListView list = (ListView) mActivity.findViewById(R.id.chat_list);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView with a null convert view builds each row afresh, and drawable 2 is the
			// right-hand one (left, top, right, bottom); e.g. a delivered row reads
			// hello/ic_msg_delivered and a row with no icon hi/.
			TextView row = (TextView) adapter.getView(i, null, list).findViewById(R.id.message_text);
			Drawable icon = row.getCompoundDrawables()[2];
			int iconId = icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
			rows.add(row.getText() + "/" + (iconId == 0 ? "" : mContext.getResources().getResourceEntryName(iconId)));
		}
		return rows;
	}

	private void type(String text) {
		((EditText) mActivity.findViewById(R.id.message_edit)).setText(text);
	}

	private void dropConnection() throws InterruptedException {
		// Closing the service's socket from here acts as a dropped connection; the wait makes sure
		// the service has noticed.
		mService.mWebSocket.close();
		waitFor("the socket to close", () -> !mService.isConnected());
	}

	private String latestToast() {
		return ShadowToast.getTextOfLatestToast().toString();
	}

	@Test
	public void startGivesAnIdConnectsAndRegistersWithGcm() throws Exception {
		start();
		String userId = mPrefs.userId();
		assertTrue(userId, userId.matches("[0-9a-f]{32}"));
		assertTrue(shown().isEmpty());
		assertTrue("the chat is over TLS", mService.mWebSocket.getSocket() instanceof AsyncSSLSocket);
		waitFor("the GCM registration", () -> mServer.gcmRegistrations.containsKey(userId));
		// The registration reaches the server under the user's id, with the same regId the app
		// stored.
		assertEquals(mPrefs.gcmId(), mServer.gcmRegistrations.get(userId).getValue("regId"));
	}

	@Test
	public void connectWaitsForAStrangerOfTheChosenMode() throws Exception {
		start();
		menu(R.id.menu_seek);
		assertEquals("seek", mPrefs.talkTo());
		// No idling after this click, so the progress bar that sendMenuOption shows can be seen
		// before the reply hides it.
		shadowOf(mActivity).clickMenuItem(R.id.menu_connect);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.progress).getVisibility());
		waitFor("waiting", () -> statusShows("waiting"));
		assertEquals(View.GONE, mActivity.findViewById(R.id.progress).getVisibility());
		// The user seeks: a talk stranger stays waiting, and only the seek client that connects
		// next pairs with the user.
		stranger("talk");
		Stranger seeker = new Stranger("seeker");
		mStrangers.add(seeker);
		seeker.send("connect", "seek", null);
		seeker.expect("status", "connected");
		waitFor("connected", () -> statusShows("connected"));
	}

	@Test
	public void sentMessageShowsItsAcks() throws Exception {
		Stranger stranger = pair();
		type("hello");
		mActivity.findViewById(R.id.send_button).performClick();
		shadowOf(getMainLooper()).idle();
		// The field is emptied after sending; the row shows at once, before any acknowledgement.
		assertEquals("", ((EditText) mActivity.findViewById(R.id.message_edit)).getText().toString());
		assertEquals("hello", shown().get(0).split("/")[0]);
		Map<String, String> msg = stranger.expect("message", null);
		assertEquals("hello", msg.get("body"));
		// Echoing the message's msgId back as an ack turns its icon to delivered.
		stranger.send("ack", null, msg.get("msgId"));
		waitFor("delivered", () -> shown().get(0).equals("hello/ic_msg_delivered"));

		type("by enter");
		// Enter sends only because the enter-send setting is on here;
		// emptyFieldAndEnterWithTheSettingOffSendNothing covers it off.
		mActivity.findViewById(R.id.message_edit).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(getMainLooper()).idle();
		assertEquals("by enter", stranger.expect("message", null).get("body"));
		// With no ack from the stranger, the second row stops at the sent icon.
		waitFor("sent", () -> shown().size() == 2 && shown().get(1).equals("by enter/ic_msg_sent"));
	}

	@Test
	public void receivedMessageIsShownInFrontAndNotifiedBehind() throws Exception {
		Stranger stranger = pair();
		stranger.send("message", "hi", "m1");
		assertEquals("m1", stranger.expect("ack", null).get("msgId"));
		waitFor("the message", () -> shown().equals(List.of("hi/")));
		// In front, a received message vibrates for 200 ms.
		assertEquals(200, shadowOf((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// Paused, the two messages give one notification counting them; resuming dismisses it and
		// reloads all three rows from the database.
		mActivityController.pause();
		stranger.send("message", "one", "m2");
		stranger.send("message", "two", "m3");
		stranger.expect("ack", null);
		stranger.expect("ack", null);
		NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("2 new messages", () -> shadowOf(notifications).size() == 1 && "2 new messages".equals(
				shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
		mActivityController.resume();
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(List.of("hi/", "one/", "two/"), shown());
	}

	@Test
	public void messageSentOfflineIsQueuedAndSentOnReconnect() throws Exception {
		Stranger stranger = pair();
		dropConnection();
		// Two sends offline, each its own connect: every socket but the last must end closed.
		List<WebSocket> sockets = new CopyOnWriteArrayList<WebSocket>();
		AsyncHttpClient.WebSocketConnectCallback callback = mService.mWebSocketConnectCallback;
		// The wrapper records each socket the service connects before passing it to the original
		// callback.
		mService.mWebSocketConnectCallback = (e, socket) -> { sockets.add(socket); callback.onCompleted(e, socket); };
		CountDownLatch gate = new CountDownLatch(1);
		// This task holds AsyncTask's serial executor until the gate opens, so work posted there
		// by both clicks waits until both have been made.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { gate.await(); } catch (InterruptedException e) { } });
		for (String text : new String[] { "later", "and later" }) {
			type(text);
			mActivity.findViewById(R.id.send_button).performClick();
		}
		shadowOf(getMainLooper()).idle();
		gate.countDown();
		waitFor("the reconnect", () -> mService.isConnected());
		// An empty queue shows both queued sends left the database.
		waitFor("the queue to empty", () -> mService.mChatDb.queuedMessages().isEmpty());
		// Each took the socket that was open when its send ran: the two may come in either order.
		List<String> bodies = List.of(stranger.expect("message", null).get("body"), stranger.expect("message", null).get("body"));
		assertTrue(bodies.toString(), bodies.containsAll(List.of("later", "and later")));
		// Only the earlier of the two sockets ends closed; the service keeps the later one.
		waitFor("the earlier socket to close", () -> sockets.size() == 2 && !sockets.get(0).isOpen());
		assertSame(sockets.get(1), mService.mWebSocket);
	}

	@Test
	public void disconnectEndsThePairForBoth() throws Exception {
		Stranger stranger = pair();
		menu(R.id.menu_disconnect);
		// A user's disconnect puts the stranger into rate, and the user's screen shows the rate
		// bar.
		stranger.expect("status", "rate");
		waitFor("rate", () -> statusShows("rate"));
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.rate_bar).getVisibility());
	}

	@Test
	public void clearEmptiesTheChat() throws Exception {
		Stranger stranger = pair();
		stranger.send("message", "hi", "m1");
		waitFor("the message", () -> shown().size() == 1);
		// Clear is sent through the service, and the list empties once the change reaches the
		// screen.
		menu(R.id.menu_clear);
		waitFor("an empty chat", () -> shown().isEmpty());
	}

	@Test
	public void ratingsAreShownAndGivenStarsCount() throws Exception {
		Stranger stranger = pair();
		// Waits until Prefs holds the stranger's id as the connected user.
		waitFor("the stranger's id", () -> stranger.id.equals(mPrefs.connectedUserId()));
		stranger.send("disconnect", null, null);
		waitFor("rate", () -> statusShows("rate"));
		RatingBar rateBar = (RatingBar) mActivity.findViewById(R.id.rate_bar);
		// Calling the listener with fromUser true acts as the user giving 4 stars; the bar hides
		// at once.
		rateBar.getOnRatingBarChangeListener().onRatingChanged(rateBar, 4, true);
		assertEquals(View.GONE, rateBar.getVisibility());

		shadowOf(getMainLooper()).idle();
		stranger.send("connect", "talk", null);
		stranger.expect("status", "waiting");
		menu(R.id.menu_connect);
		// On the next pairing the server sends ratings: the stranger's left value is the 4.0 it
		// was given, the user's right bar shows 4, and the user's own left stays 0.
		Map<String, Map<String, String>> ratings = new ObjectMapper().readValue(stranger.expect("ratings", null).get("body"), Map.class);
		assertEquals("4.0", ratings.get("left").get("value"));
		waitFor("the ratings", () -> ((RatingBar) mActivity.findViewById(R.id.rating_right)).getRating() == 4f);
		assertEquals(0f, ((RatingBar) mActivity.findViewById(R.id.rating_left)).getRating(), 0);
	}

	@Test
	public void unreachableOrUnsupportedServerShowsItsError() throws Exception {
		mServer.stop();
		// A server of version 9.9 makes the app show the unsupported error and then closes the
		// socket.
		mServer = new IgnotoServer(994, "9.9");
		mServer.start();
		launch();
		String unsupported = mContext.getString(R.string.error_unsupported);
		waitFor("the unsupported error", () -> ShadowToast.shownToastCount() > 0 && unsupported.equals(latestToast()));

		waitFor("the server to close the socket", () -> !mService.isConnected());
		mServer.stop();
		// With no server, the reconnect sent by onResume fails with the network error.
		mActivityController.pause().resume();
		String network = mContext.getString(R.string.error_network);
		waitFor("the network error", () -> network.equals(latestToast()));
	}

	@Test
	public void connectivityChangeAndComingBackReconnect() throws Exception {
		start();
		WebSocket first = mService.mWebSocket;
		// A connectivity broadcast while in front replaces the socket.
		mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("a new socket", () -> mService.mWebSocket != first && mService.isConnected());

		dropConnection();
		WebSocket second = mService.mWebSocket;
		// After a dropped socket, pausing and resuming is enough to get a new one.
		mActivityController.pause().resume();
		waitFor("a new socket", () -> mService.mWebSocket != second && mService.isConnected());
	}

	@Test
	public void settingsWriteWhatPrefsRead() throws Exception {
		start();
		menu(R.id.menu_settings);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// The settings screen is built from the intent the menu started; unchecking each box must
		// make the matching Prefs getter return false.
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		for (String key : new String[] { "settings_chat_enter_send", "settings_notification_sound", "settings_notification_vibrate" })
			((CheckBoxPreference) settings.findPreference(key)).setChecked(false);
		assertFalse(mPrefs.enterKeySend());
		assertFalse(mPrefs.notifySound());
		assertFalse(mPrefs.notifyVibrate());
	}

	@Test
	public void gcmSendMessageGoesUpstream() throws Exception {
		// No activity or service runs here: GcmUtils alone sends the message upstream, and the
		// bundle's to address is checked.
		new GcmUtils(mContext).sendMessage("upstream");
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
		waitFor("the upstream message", () -> gcm.sent.stream().anyMatch(b -> "upstream".equals(b.getString("message"))));
		Bundle sent = gcm.sent.get(gcm.sent.size() - 1);
		assertEquals("YOUR_GCM_SENDER_ID@gcm.googleapis.com", sent.getString("to"));
	}

	@Test
	public void emptyFieldAndEnterWithTheSettingOffSendNothing() throws Exception {
		// The setting is written before start so onResume attaches no Enter listener; the empty
		// click and the Enter key both leave the chat empty.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("settings_chat_enter_send", false).commit();
		start();
		mActivity.findViewById(R.id.send_button).performClick();
		type("not by enter");
		mActivity.findViewById(R.id.message_edit).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(getMainLooper()).idle();
		assertTrue(shown().isEmpty());
	}

	@Test
	public void messageReceivedTwiceIsStoredOnceAndAckedTwice() throws Exception {
		Stranger stranger = pair();
		stranger.send("message", "hi", "m1");
		// The same msgId twice: each copy is acknowledged, but only one row is stored.
		stranger.send("message", "hi", "m1");
		assertEquals("m1", stranger.expect("ack", null).get("msgId"));
		assertEquals("m1", stranger.expect("ack", null).get("msgId"));
		waitFor("the message", () -> shown().size() == 1);
		assertEquals(List.of("hi/"), shown());
	}

	@Test
	public void connectedServiceKeepsItsSocketOnResumeAndInTheBackground() throws Exception {
		start();
		WebSocket socket = mService.mWebSocket;
		mActivityController.pause();
		// Paused, the connectivity broadcast changes nothing, and the reconnect on resume keeps
		// the open socket.
		mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(getMainLooper()).idle();
		mActivityController.resume();
		shadowOf(getMainLooper()).idle();
		assertTrue(statusShows("disconnected"));
		assertSame(socket, mService.mWebSocket);
		assertTrue(mService.isConnected());
	}

	@Test
	public void disconnectedStatusFailsTheQueue() throws Exception {
		start();
		dropConnection();
		// Sent with the socket down, the message is queued; the disconnected status then marks it
		// failed.
		type("to nobody");
		mActivity.findViewById(R.id.send_button).performClick();
		shadowOf(getMainLooper()).idle();
		// The status comes on the socket's thread; after the reconnect, the main looper would send the queue.
		for (long end = System.currentTimeMillis() + 10000; !mService.mChatDb.queuedMessages().isEmpty()
				|| DatabaseUtils.queryNumEntries(mService.mChatDb.getReadableDatabase(), "messages", "failed = 'Y'") == 0; Thread.sleep(10))
			assertTrue("timed out waiting for the failed mark", System.currentTimeMillis() < end);
		// Only once the looper runs does the list show the error icon.
		waitFor("the failed icon", () -> shown().equals(List.of("to nobody/ic_msg_error")));
	}
}
