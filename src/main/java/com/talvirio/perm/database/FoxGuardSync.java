/*
 * Forwards a package's permission string to the guard app's content provider, but only while the
 * static switch set by setEnabled is on; otherwise update does nothing.
 */
package com.talvirio.perm.database;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * The guard app (com.talvirio.guard)'s provider: permission changes are written there while the
 * sync is on, that is while the guard app is installed.
 */
public class FoxGuardSync {

	public static final String AUTHORITY = "com.talvirio.guard.sync";
	public static final Uri CONTENT_URI_FORBID = Uri.parse("content://" + AUTHORITY + "/forbid");
	public static final Uri CONTENT_URI_SYNC_REQUEST = Uri.parse("content://" + AUTHORITY + "/sync_request");

	/**
	 * Off until setEnabled is called, and shared by every caller in the process.
	 */
	private static boolean sEnabled = false;

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	public static void update(Context context, String pkg, String perms) {
		if (sEnabled) {
			ContentValues values = new ContentValues();
			values.put("package", pkg);
			values.put("perm", perms);
			// The package goes both into the values and into the selection argument of package =
			// ?.
			context.getContentResolver().update(CONTENT_URI_FORBID, values, "package = ?", new String[] { pkg });
		}
	}
}
