package com.evberel.ignoto;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Writes the settings that Prefs reads: settings_chat_enter_send, settings_notification_sound and
// settings_notification_vibrate.
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
