/*
 * Runs the update check as two background tasks: CheckTask fetches the server's version text and
 * compares it on the UI thread with the installed versionCode, and only a larger number leads,
 * through the dialog's confirm button, to DownloadTask. DownloadTask copies the server's APK into
 * a file on external storage and then hands it to the installer on the UI thread. The instance
 * keeps the running download so cancelUpdate can stop it.
 */
package com.talvirio.perm.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.TextView;

import com.talvirio.perm.R;
import com.talvirio.perm.ui.widget.CustomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks the app's server for the newest version code and, when it is newer than the installed one,
 * offers to download the APK to external storage and open the system installer with it.
 */
public class CheckVersionUtil {
	private static final String APK_NAME = "perm.apk";

	private Context mContext;
	/**
	 * Set only when a download starts; before that it is null and cancelUpdate does nothing.
	 */
	private DownloadTask mDownloadTask;

	public CheckVersionUtil(Context context) {
		mContext = context;
	}

	public void checkVersion() {
		new CheckTask().execute();
	}

	/**
	 * Stops a download under way; its installer is then not opened.
	 */
	public void cancelUpdate() {
		if (mDownloadTask != null) {
			mDownloadTask.cancel(true);
		}
	}

	private int getInstalledVersionCode() {
		try {
			// Flags 0 asks for no extra package details; only versionCode is read.
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returning 0 makes any server version above 0 count as newer.
			return 0;
		}
	}

	class CheckTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// The whole answer is trimmed and parsed, so 12 followed by a newline becomes 12,
				// while text that is not a plain integer, such as 1.2, throws
				// NumberFormatException.
				return Integer.valueOf(DataMethod.requestServer(mContext, "version", null).trim());
			} catch (IOException e) {
				// Network failures and unparsable answers both give null, shown below as the same
				// no-network toast.
				return null;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Integer newest) {
			if (newest == null) {
				DataMethod.showShortToast(R.string.no_net_warn, null, mContext);
			} else if (newest <= getInstalledVersionCode()) {
				DataMethod.showShortToast(R.string.update_lastest, null, mContext);
			} else {
				showUpdateDialog();
			}
		}
	}

	private void showUpdateDialog() {
		TextView note = new TextView(mContext);
		note.setText(R.string.update_note);
		new CustomDialog.Builder(mContext)
			.setTitle(mContext.getString(R.string.update))
			.setContentView(note)
			.setPositiveButton(mContext.getString(R.string.update_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					download();
				}
			})
			.setNegativeButton(mContext.getString(R.string.update_no), null)
			.create().show();
	}

	private void download() {
		// The APK goes to external storage, so nothing is downloaded unless it is mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			DataMethod.showShortToast(R.string.update_no_sdcard, null, mContext);
			return;
		}
		// Each download replaces the kept task, so cancelUpdate reaches only the latest one.
		mDownloadTask = new DownloadTask();
		mDownloadTask.execute(new File(Environment.getExternalStorageDirectory(), APK_NAME));
	}

	class DownloadTask extends AsyncTask<File, Void, File> {

		@Override
		protected File doInBackground(File... files) {
			// try-with-resources closes both streams however the loop ends.
			try (InputStream in = DataMethod.openServer(mContext, APK_NAME).getInputStream();
					OutputStream out = new FileOutputStream(files[0])) {
				byte[] buffer = new byte[8192];
				int read;
				// isCancelled is checked before every read, so a cancel stops the copy at the next
				// 8 KB chunk; read returns -1 at the end of the stream, which also ends the loop.
				while (!isCancelled() && (read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				// The file is returned even after a cancel, but a cancelled AsyncTask does not run
				// onPostExecute, so a partial file never reaches the installer.
				return files[0];
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(File apk) {
			// A null file means the download failed; the same no-network toast as the version
			// check is shown.
			if (apk == null) {
				DataMethod.showShortToast(R.string.no_net_warn, null, mContext);
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			// NEW_TASK is required because mContext is any Context, not necessarily an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}
}
