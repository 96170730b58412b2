/*
 * Keeps intercepted notifications in the notification table of notification.db, behind one
 * process-wide helper, and counts the rows for the summaries.
 */
package com.talvirio.perm.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The notifications that were intercepted, one row each.
 */
public class NotificationInterceptorDB extends SQLiteOpenHelper {

	private static NotificationInterceptorDB instance = null;

	public static synchronized NotificationInterceptorDB getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationInterceptorDB(context.getApplicationContext());
		}
		return instance;
	}

	private NotificationInterceptorDB(Context context) {
		super(context, "notification.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is AUTOINCREMENT, so each intercepted notification gets its own row even when
		// package and content repeat; no other column is unique.
		db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT, content TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public int getCount() {
		// queryNumEntries returns a long, cast to int here; opening the readable database creates
		// the table on first use through onCreate.
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "notification");
	}
}
