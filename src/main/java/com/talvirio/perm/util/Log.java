/*
 * Passes debug and error messages straight to android.util.Log with the same tag and text.
 */
package com.talvirio.perm.util;

/**
 * The app's log calls, handed on to Android's log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
