/*
 * Stores one permission string per package in the table forbid of forbid.db, through one
 * process-wide helper got from getInstance. set inserts or overwrites a package's row and delete
 * removes it, both on the writable database. The need_sync flag is kept in the app's preferences,
 * not in the database, and reads as true until setNeedSync writes a value.
 */
package com.talvirio.perm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvirio.perm.util.SharedPreferenceUtil;

/**
 * The "forbid" table: one permission string per package. A sync with the guard app is needed
 * until a sync request has gone out.
 */
public class ApplicationForbidDB extends SQLiteOpenHelper {

	private static ApplicationForbidDB instance = null;
	private Context mContext;

	public static synchronized ApplicationForbidDB getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the singleton does not hold on to the caller's
			// activity.
			instance = new ApplicationForbidDB(context.getApplicationContext());
		}
		return instance;
	}

	private ApplicationForbidDB(Context context) {
		super(context, "forbid.db", null, 1);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// package is the primary key, so a package has at most one row; set relies on this to
		// overwrite rather than add.
		db.execSQL("CREATE TABLE forbid (package TEXT PRIMARY KEY, perm TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	public void set(String pkg, String perm) {
		ContentValues values = new ContentValues();
		values.put("package", pkg);
		values.put("perm", perm);
		// CONFLICT_REPLACE turns a second set for the same package into an overwrite of its perm
		// instead of a constraint failure.
		getWritableDatabase().insertWithOnConflict("forbid", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void delete(String pkg) {
		getWritableDatabase().delete("forbid", "package = ?", new String[] { pkg });
	}

	public boolean checkNeedSync() {
		// Defaults to true, so a fresh install asks for a sync.
		return SharedPreferenceUtil.getBooleanPref(mContext, "need_sync", true);
	}

	public void setNeedSync(boolean needSync) {
		SharedPreferenceUtil.setBooleanPref(mContext, "need_sync", needSync);
	}
}
