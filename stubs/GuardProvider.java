/*
 * Stand-in for the guard app (com.talvirio.guard)'s content provider, which is another app and
 * can't be had here. Register it with Robolectric at FoxGuardSync.AUTHORITY
 * (Robolectric.setupContentProvider). It keeps the permission strings that are written to its
 * "forbid" URI and counts the queries of its "sync_request" URI, which are sync requests.
 */
package com.talvirio.perm.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class GuardProvider extends ContentProvider {
	public final Map<String, String> forbid = new HashMap<String, String>();
	public volatile int syncRequests;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if ("sync_request".equals(uri.getLastPathSegment())) {
			syncRequests++;
		}
		return null;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
		forbid.put(values.getAsString("package"), values.getAsString("perm"));
		return 1;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
