/*
 * Gives typed access to the app's default SharedPreferences. Each getter reads one key with a
 * fixed default, and each setter writes one key and commits it synchronously before returning.
 * Every Prefs instance created from a context of this app reads and writes the same underlying
 * store.
 */
package com.evberel.ignoto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {

	/**
	 * The constant names are the stored values of the talk_mode key; talkTo falls back to talk
	 * when nothing is stored.
	 */
	public enum TalkMode {
		talk, seek
	};

	private Context mContext;
	private SharedPreferences mPrefs;

	public Prefs(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public String connectedUserId() {
		return mPrefs.getString("connected_user_id", "");
	}

	/**
	 * Defaults to true, as do notifySound and notifyVibrate, so these options stay on until the
	 * user turns them off.
	 */
	public boolean enterKeySend() {
		return mPrefs.getBoolean("settings_chat_enter_send", true);
	}

	public String gcmId() {
		return mPrefs.getString("gcm_id", "");
	}

	public boolean isForeground() {
		return mPrefs.getBoolean("foreground", false);
	}

	public int notifyCount() {
		return mPrefs.getInt("notify_count", 0);
	}

	public boolean notifySound() {
		return mPrefs.getBoolean("settings_notification_sound", true);
	}

	public boolean notifyVibrate() {
		return mPrefs.getBoolean("settings_notification_vibrate", true);
	}

	/**
	 * Returns 0 when no promo time has been stored.
	 */
	public Long promoTime() {
		return mPrefs.getLong("promo_time", 0);
	}

	public float ratingLeft() {
		return mPrefs.getFloat("rating_left_f", 0);
	}

	public float ratingRight() {
		return mPrefs.getFloat("rating_right_f", 0);
	}

	public void setConnectedUserId(String userId) {
		mPrefs.edit().putString("connected_user_id", userId).commit();
	}

	public void setForeground(boolean foreground) {
		mPrefs.edit().putBoolean("foreground", foreground).commit();
	}

	public void setGcmId(String gcmId) {
		mPrefs.edit().putString("gcm_id", gcmId).commit();
	}

	public void setNotifyCount(int count) {
		mPrefs.edit().putInt("notify_count", count).commit();
	}

	/**
	 * time must not be null, because putLong takes a primitive long and unboxing null throws
	 * NullPointerException.
	 */
	public void setPromoTime(Long time) {
		mPrefs.edit().putLong("promo_time", time).commit();
	}

	public void setRatingLeft(float rating) {
		mPrefs.edit().putFloat("rating_left_f", rating).commit();
	}

	public void setRatingRight(float rating) {
		mPrefs.edit().putFloat("rating_right_f", rating).commit();
	}

	public void setStatus(String status) {
		mPrefs.edit().putString("status", status).commit();
	}

	public void setStatusText(String text) {
		mPrefs.edit().putString("status_text", text).commit();
	}

	/**
	 * Stored under talk_mode, the same key that talkTo reads.
	 */
	public void setTalkTo(String talkTo) {
		mPrefs.edit().putString("talk_mode", talkTo).commit();
	}

	public void setUserId(String userId) {
		mPrefs.edit().putString("user_id", userId).commit();
	}

	public String status() {
		return mPrefs.getString("status", "");
	}

	public String statusText() {
		return mPrefs.getString("status_text", "");
	}

	public String talkTo() {
		return mPrefs.getString("talk_mode", TalkMode.talk.name());
	}

	public String userId() {
		return mPrefs.getString("user_id", "");
	}
}
