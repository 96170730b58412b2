/*
 * Reads and writes single booleans and strings in one private preferences file for the whole app,
 * opened on each call from the given context.
 */
package com.talvirio.perm.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's preferences, kept in the file named after the package.
 */
public class SharedPreferenceUtil {

	private static SharedPreferences getPreferences(Context context) {
		// Named after the package, so callers with any of the app's contexts reach the same file.
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static boolean getBooleanPref(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void setBooleanPref(Context context, String key, boolean value) {
		// commit writes synchronously, so the value is on disk before the call returns.
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static String getStringPref(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static void setStringPref(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}
}
