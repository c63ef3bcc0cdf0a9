/*
 * Gathers device-side helpers. It shows and clears a single new-message notification whose unread
 * count is kept in Prefs, plays sound and vibration directly according to the user's settings,
 * checks screen and service state, and computes MD5-based hashes. createNewMessageNotification and
 * dismissNotification share the notify_count preference and the fixed NOTIF_ID, so each new
 * message replaces the earlier notification instead of stacking.
 */
package com.evberel.ignoto.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.evberel.ignoto.MainActivity;
import com.evberel.ignoto.R;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacUtils;

public class Utils {

	public static final String TAG = Utils.class.getName();
	public static final int NOTIF_ID = 986086;

	private Context mContext;
	private Prefs mPrefs;

	public Utils(Context context) {
		mContext = context;
		mPrefs = new Prefs(mContext);
	}

	/**
	 * The count is raised before the text is chosen. The first message shows the single-message
	 * text, and the third shows the several-message format filled with 3.
	 */
	public void createNewMessageNotification() {
		mPrefs.setNotifyCount(mPrefs.notifyCount() + 1);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(mContext.getString(R.string.app_name));

		if (mPrefs.notifyCount() <= 1) {
			builder.setContentText(mContext.getString(R.string.notification_new_message));
		} else {
			String fmt = mContext.getString(R.string.notification_new_message_several);
			CharSequence text = String.format(fmt, mPrefs.notifyCount());
			builder.setContentText(text);
		}

		// Each setDefaults call replaces the previous flags, so only the last branch applied
		// counts. Lights are on in every case, and with both sound and vibrate off only lights
		// remain.
		builder.setDefaults(Notification.DEFAULT_LIGHTS);

		if (mPrefs.notifySound() && mPrefs.notifyVibrate()) {
			builder.setDefaults(Notification.DEFAULT_ALL);
		} else if (mPrefs.notifySound()) {
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		} else if (mPrefs.notifyVibrate()) {
			builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		}

		builder.setAutoCancel(true);

		Intent intent = new Intent(mContext, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

		builder.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIF_ID, builder.build());
	}

	/**
	 * Resets the counter so the next notification starts again at one.
	 */
	public void dismissNotification() {
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIF_ID);
		mPrefs.setNotifyCount(0);
	}

	/**
	 * Computes HMAC-MD5 over the user id, time and version, joined in that order. It returns only
	 * the first four hex characters, i.e. the first two bytes of the digest.
	 */
	public String hmac(String time, String version) {
		String key = "HMAC_KEY_PLACEHOLDER";
		String message = mPrefs.userId() + time + version;
		byte[] result = HmacUtils.hmacMd5(key, message);
		String hex = new String(Hex.encodeHex(result));
		
		return hex.substring(0, 4);
	}

	public boolean isScreenOn() {
		PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

		// Uses isInteractive from API 20 on, and isScreenOn on older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			if (powerManager.isInteractive()) {
				return true;
			}
		} else {
			if (powerManager.isScreenOn()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Matches by fully qualified class name against every running service the system reports.
	 */
	public boolean isServiceRunning(Class service) {
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

		for (RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.getName().equals(runningService.service.getClassName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the 32-character hex form of the MD5 digest.
	 */
	public String md5Hash(String toHash) {
		byte[] hash = DigestUtils.md5(toHash);
		return new String(Hex.encodeHex(hash));
	}

	/**
	 * Plays the default notification sound and a 200 ms vibration at once, each only if its
	 * setting is on, without posting a notification.
	 */
	public void messageNotification() {
		if (mPrefs.notifySound()) {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(mContext.getApplicationContext(), notification);
			r.play();
		}

		if (mPrefs.notifyVibrate()) {
			Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(200);
		}
	}
}
