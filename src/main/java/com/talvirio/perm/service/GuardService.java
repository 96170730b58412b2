/*
 * Marks the process as guarding while this service exists, through a static flag the screens read
 * with isServiceAlive, and at creation asks PermManager to check whether a sync with the guard app
 * is due.
 */
package com.talvirio.perm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talvirio.perm.ui.PermManager;

/**
 * Runs while the app guards permissions. On start it asks the guard app for a sync when one is
 * needed.
 */
public class GuardService extends Service {

	private static boolean sAlive = false;

	public static boolean isServiceAlive() {
		return sAlive;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The flag is per process and is cleared only in onDestroy.
		sAlive = true;
		PermManager.getInstance(getApplicationContext()).checkSync();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and the sync check again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		sAlive = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
