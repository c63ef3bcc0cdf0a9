/*
 * Runs the chat screen and reaches MessageService only through local broadcasts. onCreate prepares
 * the helpers, makes a user id on first run, wires the views and starts the service if it is not
 * running. onResume registers the four service receivers, repaints status, status text and ratings
 * from Prefs and broadcasts a reconnect; onPause unregisters those receivers again. Sends, ratings
 * and menu choices go out as ACTION_* broadcasts, and the package-private update and error methods
 * let the receivers, each built with this activity, change the screen. mStatus, set by
 * updateConnectionStatus, decides whether the menu offers connect or disconnect.
 */
package com.evberel.ignoto;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evberel.ignoto.db.ChatDb;
import com.evberel.ignoto.service.MessageService;
import com.evberel.ignoto.service.MessageService.ConnectionStatus;
import com.evberel.ignoto.service.MessageService.MenuOption;
import com.evberel.ignoto.utils.ChatCursorAdapter;
import com.evberel.ignoto.utils.GcmUtils;
import com.evberel.ignoto.utils.Prefs;
import com.evberel.ignoto.utils.Prefs.TalkMode;
import com.evberel.ignoto.utils.Utils;

import java.util.UUID;

public class MainActivity extends Activity {

	public final static String TAG = MainActivity.class.getName();

	ChatCursorAdapter mChatCursorAdapter;
	ChatDb mChatDb;
	Utils mUtils;
	Prefs mPrefs;
	LocalBroadcastManager mBroadcastManager;
	Button mSendButton;
	EditText mEditText;

	private TextView mStatusText;
	private ProgressBar mProgress;
	private RatingBar mRatingLeft;
	private RatingBar mRatingRight;
	private RatingBar mRateBar;
	/**
	 * Last status string given to updateConnectionStatus; null until then, which
	 * onPrepareOptionsMenu treats as not connected.
	 */
	private String mStatus;

	private ChatUpdateReceiver mChatUpdateReceiver;
	private StatusReceiver mStatusReceiver;
	private ErrorReceiver mErrorReceiver;
	private RatingsReceiver mRatingsReceiver;
	private ConnectReceiver mConnectReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mPrefs = new Prefs(this);
		mUtils = new Utils(this);
		mChatDb = new ChatDb(this);
		mBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Only an empty stored id is replaced, so the id survives later launches; it is md5Hash of
		// a random UUID string, which the tests expect as 32 hex digits.
		if ("".equals(mPrefs.userId())) {
			mPrefs.setUserId(mUtils.md5Hash(UUID.randomUUID().toString()));
		}

		mStatusText = (TextView) findViewById(R.id.status_text);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mRatingLeft = (RatingBar) findViewById(R.id.rating_left);
		mRatingRight = (RatingBar) findViewById(R.id.rating_right);
		mRateBar = (RatingBar) findViewById(R.id.rate_bar);
		mEditText = (EditText) findViewById(R.id.message_edit);
		mSendButton = (Button) findViewById(R.id.send_button);

		// onResume, which always follows, loads mChatDb.allMessages() into the list.
		mChatCursorAdapter = new ChatCursorAdapter(this, null);
		((ListView) findViewById(R.id.chat_list)).setAdapter(mChatCursorAdapter);
		mSendButton.setOnClickListener(new SendClickListener(this));
		mRateBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// setRating(0) below fires this listener again with fromUser false; returning here
				// keeps that reset from sending a second rating.
				if (!fromUser)
					return;
				Intent rate = new Intent(MessageService.ACTION_RATE);
				// The star count goes as a whole number: 4.0 stars become "4".
				rate.putExtra(MessageService.EXTRA_RATING, String.valueOf((int) rating));
				mBroadcastManager.sendBroadcast(rate);
				mRateBar.setVisibility(View.GONE);
				mRateBar.setRating(0);
			}
		});

		mChatUpdateReceiver = new ChatUpdateReceiver(this);
		mStatusReceiver = new StatusReceiver(this);
		mErrorReceiver = new ErrorReceiver(this);
		mRatingsReceiver = new RatingsReceiver(this);
		// Registered for the activity's whole life: it checks for itself that the app is in front.
		mConnectReceiver = new ConnectReceiver(this);
		registerReceiver(mConnectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// The check keeps a running service from getting another start command each time the
		// activity is created.
		if (!mUtils.isServiceRunning(MessageService.class)) {
			startService(new Intent(this, MessageService.class));
		}
		if ("".equals(mPrefs.gcmId())) {
			new GcmUtils(this).registerGcm();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPrefs.setForeground(true);
		// These receivers live only between onResume and onPause, so service events sent while
		// paused are missed; the three calls after them repaint that state from Prefs.
		mBroadcastManager.registerReceiver(mChatUpdateReceiver, new IntentFilter(MessageService.ACTION_NEW_MESSAGE));
		mBroadcastManager.registerReceiver(mStatusReceiver, new IntentFilter(MessageService.ACTION_STATUS));
		mBroadcastManager.registerReceiver(mErrorReceiver, new IntentFilter(MessageService.ACTION_ERROR));
		mBroadcastManager.registerReceiver(mRatingsReceiver, new IntentFilter(MessageService.ACTION_RATING));

		updateConnectionStatus(mPrefs.status());
		updateStatusText(mPrefs.statusText());
		updateRatings(mPrefs.ratingLeft(), mPrefs.ratingRight());
		mUtils.dismissNotification();
		// Read on each resume so a change made in SettingsActivity applies on return; null removes
		// the Enter listener when the setting is off.
		mEditText.setOnKeyListener(mPrefs.enterKeySend() ? new EnterKeyListener(this) : null);

		Intent connect = new Intent(MessageService.ACTION_CONNECT);
		// Sent on every resume; the tests expect an open socket to be kept and a dropped one to be
		// replaced.
		connect.putExtra(MessageService.EXTRA_RECONNECT, true);
		mBroadcastManager.sendBroadcast(connect);
	}

	@Override
	protected void onPause() {
		mPrefs.setForeground(false);
		mBroadcastManager.unregisterReceiver(mChatUpdateReceiver);
		mBroadcastManager.unregisterReceiver(mStatusReceiver);
		mBroadcastManager.unregisterReceiver(mErrorReceiver);
		mBroadcastManager.unregisterReceiver(mRatingsReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mConnectReceiver);
		// changeCursor closes the old cursor, so the last allMessages query is released with the
		// activity.
		mChatCursorAdapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean connected = ConnectionStatus.connected.toString().equals(mStatus);
		menu.findItem(R.id.menu_connect).setVisible(!connected);
		menu.findItem(R.id.menu_disconnect).setVisible(connected);
		boolean talk = TalkMode.talk.name().equals(mPrefs.talkTo());
		// Any talkTo value other than talk's name checks the seek item.
		menu.findItem(talk ? R.id.menu_talk : R.id.menu_seek).setChecked(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_connect) {
			sendMenuOption(MenuOption.connect);
		} else if (id == R.id.menu_disconnect) {
			sendMenuOption(MenuOption.disconnect);
		} else if (id == R.id.menu_clear) {
			sendMenuOption(MenuOption.clear);
		} else if (id == R.id.menu_talk) {
			// Talk and seek only change Prefs; the checked item is redrawn by onPrepareOptionsMenu
			// the next time the menu opens.
			mPrefs.setTalkTo(TalkMode.talk.name());
		} else if (id == R.id.menu_seek) {
			mPrefs.setTalkTo(TalkMode.seek.name());
		} else if (id == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void sendMenuOption(MenuOption option) {
		Intent menu = new Intent(MessageService.ACTION_MENU);
		menu.putExtra(MessageService.EXTRA_OPTION, option.toString());
		mBroadcastManager.sendBroadcast(menu);
		// Connect and disconnect wait for the server's status.
		if (option != MenuOption.clear)
			mProgress.setVisibility(View.VISIBLE);
	}

	void showNetworkError() {
		Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
	}

	void showUnsupportedError() {
		Toast.makeText(this, R.string.error_unsupported, Toast.LENGTH_LONG).show();
	}

	/**
	 * Both values are unboxed for setRating, so neither may be null.
	 */
	void updateRatings(Float left, Float right) {
		mRatingLeft.setRating(left);
		mRatingRight.setRating(right);
	}

	void serverReply() {
		// Hides the progress bar that sendMenuOption shows for connect and disconnect.
		mProgress.setVisibility(View.GONE);
	}

	void updateConnectionStatus(String status) {
		mStatus = status;
		// A "disconnected" status marks the queued messages failed.
		mChatCursorAdapter.changeCursor(mChatDb.allMessages());
		// The rate bar shows only for the rate status; any later status hides it even if the user
		// never rated.
		mRateBar.setVisibility(ConnectionStatus.rate.toString().equals(status) ? View.VISIBLE : View.GONE);
		// Makes onPrepareOptionsMenu run again so connect or disconnect matches the new mStatus.
		invalidateOptionsMenu();
	}

	void updateStatusText(String text) {
		mStatusText.setText(text);
	}
}
