/*
 * Reads boolean settings from the app's preferences through one process-wide instance holding the
 * application context; a name never written reads as true.
 */
package com.talvirio.perm.util;

import android.content.Context;

/**
 * The app's on/off settings, each stored under its name and on until it is set off.
 */
public class SettingManager {

	private static SettingManager instance = null;
	private Context mContext;

	public static SettingManager getInstance(Context context) {
		if (instance == null) {
			instance = new SettingManager(context.getApplicationContext());
		}
		return instance;
	}

	private SettingManager(Context context) {
		mContext = context;
	}

	public boolean getSettingFromName(String name) {
		// The name is the preference key itself; the tests switch a setting off by storing false
		// under the key 2.
		return SharedPreferenceUtil.getBooleanPref(mContext, name, true);
	}
}
