/*
 * Tracks two reports in preferences: install_reported, set once the install report got a 200, and
 * start_reported_day, the last day whose start report got one. Each public method checks its
 * preference on the calling thread, and report posts to the server's report path on a new thread,
 * running the given callback only on success.
 */
package com.talvirio.perm.util;

import android.content.Context;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reports this install, once, and the first start of each day to the app's server. Both run off
 * the UI thread and say nothing when the server can't be reached; the report is then tried again
 * at the next start.
 */
public class InstallStatUtil {
	private static final String TAG = "InstallStatUtil";

	private Context mContext;

	public InstallStatUtil(Context context) {
		// The application context is kept, since the report threads can outlive the caller.
		mContext = context.getApplicationContext();
	}

	public void serverStat() {
		if (!SharedPreferenceUtil.getBooleanPref(mContext, "install_reported", false)) {
			report("install", new Runnable() {
				public void run() {
					SharedPreferenceUtil.setBooleanPref(mContext, "install_reported", true);
				}
			});
		}
	}

	public void startTimerRecord() {
		// The day is formatted in the default time zone; Locale.US keeps its digits ASCII so it
		// compares equal with the stored day.
		final String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		if (!today.equals(SharedPreferenceUtil.getStringPref(mContext, "start_reported_day", ""))) {
			report("start", new Runnable() {
				public void run() {
					SharedPreferenceUtil.setStringPref(mContext, "start_reported_day", today);
				}
			});
		}
	}

	private void report(final String type, final Runnable onSent) {
		new Thread(new Runnable() {
			public void run() {
				try {
					DataMethod.requestServer(mContext, "report",
							"type=" + type + "&package=" + mContext.getPackageName());
					// The preference is written only after requestServer returns, so a failure
					// leaves it as it was and the next call reports again; two calls before the
					// first finishes can both report.
					onSent.run();
				} catch (IOException e) {
					Log.e(TAG, "report " + type + " failed: " + e);
				}
			}
		}).start();
	}
}
