/*
 * Wraps an Android Context and hands out small typed views over its named SharedPreferences files,
 * each opened private to the app.
 */
package com.cyroza.engine.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's context and the engine's named SharedPreferences
 */
public final class ConfigStore {
	private final Context context;

	public ConfigStore(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public Preferences getPreferences(String name) {
		return new Preferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
	}

	public static final class Preferences {
		private final SharedPreferences preferences;

		Preferences(SharedPreferences preferences) {
			this.preferences = preferences;
		}

		public String getString(String key, String defValue) {
			return preferences.getString(key, defValue);
		}

		/**
		 * A missing key reads as 0, the same as a stored 0.
		 */
		public long getLong(String key) {
			return preferences.getLong(key, 0L);
		}

		public void putString(String key, String value) {
			// apply() updates memory at once and writes to disk in the background, so the call
			// returns before the value is saved.
			preferences.edit().putString(key, value).apply();
		}

		public void putLong(String key, long value) {
			preferences.edit().putLong(key, value).apply();
		}
	}
}
