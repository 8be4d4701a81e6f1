/*
 * Wraps one private SharedPreferences file for the whole app. The file is looked up through
 * AppDroid's instance on every call, so the helper keeps no Context, and each setter commits its
 * single change with apply().
 */
package com.selvivia.oa.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvivia.oa.AppDroid;

/**
 * The app's persistent key/value store: one SharedPreferences file of AppDroid. SharedPreferences
 * may be read and written from any thread.
 */
public class SPDBHelper {

	private static final String PREFS_NAME = "oa_prefs";
	private static final SPDBHelper sInstance = new SPDBHelper();

	private SPDBHelper() {
	}

	public static SPDBHelper getInstance() {
		return sInstance;
	}

	private SharedPreferences prefs() {
		return AppDroid.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	/**
	 * A null value removes the key, so getString then returns its default.
	 */
	public void putString(String key, String value) {
		// apply() updates the in-memory values at once and writes the file in the background, so a
		// get right after a put already sees the new value.
		prefs().edit().putString(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	public long getLong(String key, long defValue) {
		return prefs().getLong(key, defValue);
	}

	public void putLong(String key, long value) {
		prefs().edit().putLong(key, value).apply();
	}
}
