/*
 * Adds boolean reads and writes and string reads with a default to PreferencesWrapper's default
 * shared preferences; writes use commit, which saves synchronously.
 */
package com.app.twalky.utils;

import android.content.Context;

/** The same preferences as PreferencesWrapper, with defaults and flags. */
public class PreferencesProviderWrapper extends PreferencesWrapper {
	public PreferencesProviderWrapper(Context context) {
		super(context);
	}

	/**
	 * An unset key yields defaultValue rather than null.
	 */
	public String getPreferenceStringValue(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}
}
