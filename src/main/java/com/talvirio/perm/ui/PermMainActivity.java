/*
 * Main screen listing six permission categories; tapping one opens PermActivity for that type, but
 * only while GuardService reports it is alive. onCreate builds the list, starts GuardService, may
 * show a network dialog, shows the welcome page on first run and starts InstallStatUtil. The
 * forbid button runs ForbidAllTask, which sets all rules except the first to forbid for every
 * non-system app behind a spinner, then shows a toast. A second press cancels an unfinished run
 * before starting anew, and the header opens SettingMainActivity.
 */
package com.talvirio.perm.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.perm.R;
import com.talvirio.perm.service.GuardService;
import com.talvirio.perm.ui.widget.HeaderView;
import com.talvirio.perm.ui.widget.SimpleBaseAdapter;
import com.talvirio.perm.util.ApplicationUtils;
import com.talvirio.perm.util.DataMethod;
import com.talvirio.perm.util.InstallStatUtil;
import com.talvirio.perm.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class PermMainActivity extends Activity implements AdapterView.OnItemClickListener,
		HeaderView.OnHeaderClickListener, View.OnClickListener {

	private List<LocalListItem> mSettingList;
	private ProgressDialog progressDialog;
	private ListView mListView;
	private Button mButton;
	private ForbidAllTask mForbidAllTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.perm_main);

		initView();
		startService(new Intent(this, GuardService.class));

		// The network dialog appears only when offline and the "network_show" preference, which
		// defaults to true, is set.
		if (!ApplicationUtils.isAndroidOnline(this)) {
			boolean show = SharedPreferenceUtil.getBooleanPref(this, "network_show", true);
			if (show) {
				ApplicationUtils.showNetworkDialog(this);
			}
		}
		showWelcomePage();
		checkUpdate();

	}
	
	

	private void showWelcomePage() {
		// The first-run flag lives in a preference file named after the package. It is written
		// false and committed before WelcomeActivity starts, so the page appears only once.
		SharedPreferences localSP = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		if (localSP.getBoolean("showWelcomePage", true)) {
			SharedPreferences.Editor localEditor = localSP.edit();
			localEditor.putBoolean("showWelcomePage", false);
			localEditor.commit();
			Intent localIntent = new Intent(this, WelcomeActivity.class);
			startActivity(localIntent);
		}

	}

	private void checkUpdate() {
		InstallStatUtil isu = new InstallStatUtil(this);
		isu.serverStat();
		isu.startTimerRecord();
	}

	private HeaderView mHeader;

	private void initView() {
		// Row order here fixes the positions that onItemClick maps to types: 0 send SMS, 1 read
		// SMS, 2 call log, 3 contacts, 4 local number, 5 location.
		mSettingList = new ArrayList<LocalListItem>();
		mSettingList.add(new LocalListItem(R.drawable.xinxifasong, getString(R.string.perm_send_sms), getString(R.string.perm_send_sms_detail)));

		mSettingList.add(new LocalListItem(R.drawable.duanxin, getString(R.string.perm_sms), getString(R.string.perm_sms_detail)));

		mSettingList.add(new LocalListItem(R.drawable.dianhua, getString(R.string.perm_call), getString(R.string.perm_call_detail)));

		mSettingList.add(new LocalListItem(R.drawable.lianxiren, getString(R.string.perm_contacts), getString(R.string.perm_contacts_detail)));

		mSettingList.add(new LocalListItem(R.drawable.shoujihaoma, getString(R.string.perm_local_number), getString(R.string.perm_local_number_detail)));

		mSettingList.add(new LocalListItem(R.drawable.weizhixinxi, getString(R.string.perm_location), getString(R.string.perm_location_detail)));

		mListView = (ListView) findViewById(R.id.perm_main_list);
		mListView.setAdapter(new LocalListAdapter(this, mSettingList));
		mListView.setOnItemClickListener(this);

		
		mButton = (Button) findViewById(R.id.forbid_button);
		mButton.setOnClickListener(this);

		mHeader = (HeaderView) findViewById(R.id.header);
		mHeader.setOnHeaderClickListener(this);
		initDownloadButton();
	}

	

	private void initDownloadButton() {

		
	}

	private boolean checkService() {
		if (!GuardService.isServiceAlive()) {
			DataMethod.showShortToast(R.string.perm_no_root, null, this);
			return false;
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// TYPE_SMS stays as the type for any position outside 0 to 5.
		int permType = PermManager.TYPE_SMS;
		switch (pos) {
		case 0: // sendsms
			permType = PermManager.TYPE_SEND_SMS;
			break;

		case 1:
			permType = PermManager.TYPE_SMS;
			break;

		case 2:
			permType = PermManager.TYPE_CALL;
			break;

		case 3:
			permType = PermManager.TYPE_CONTACTS;
			break;
		case 4:
			permType = PermManager.TYPE_LOCAL_NUMBER;
			break;
		case 5:
			permType = PermManager.TYPE_LOCATION;
			break;
		}
		// The type is chosen first, but nothing opens unless the service is alive; otherwise
		// checkService shows the no-root toast.
		if (!checkService()) {
			return;
		}

		Intent intent = new Intent(this, PermActivity.class);
		intent.putExtra("permType", permType);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mListView.invalidateViews();

	}

	private static class LocalListItem {
		public LocalListItem(int icon, String title, String detail) {
			mIcon = icon;
			mTitle = title;
			mDetail = detail;
		}

		int mIcon;
		String mTitle;
		String mDetail;
	}

	private class LocalListAdapter extends SimpleBaseAdapter<LocalListItem> {

		public LocalListAdapter(Context context, List<LocalListItem> data) {
			super(context, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads the outer mSettingList, the same list given to the adapter, and inflates a
			// fresh row on every call instead of reusing convertView.
			LocalListItem item = mSettingList.get(position);
			LinearLayout view = (LinearLayout) mLI.inflate(R.layout.appmgr_main_item, null);
			ImageView image = (ImageView) view.findViewById(R.id.appmgr_main_item_icon);
			image.setImageResource(item.mIcon);
			TextView title = (TextView) view.findViewById(R.id.appmgr_main_item_title);
			title.setText(item.mTitle);
			TextView detail = (TextView) view.findViewById(R.id.appmgr_main_item_detail);
			detail.setText(item.mDetail);

			return view;
		}
	}

	@Override
	public void OnHeaderClick(View v, int option) {
		startActivity(new Intent(this, SettingMainActivity.class));
	}

	private void showProgressDialog(String text) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(text);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	private void onTaskStarted() {
		showProgressDialog(getString(R.string.perm_forbid_wait));
	}

	private void onTaskFinished() {
		// progressDialog is set in onPreExecute, so by the time onPostExecute calls this it holds
		// the dialog that task created.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		DataMethod.showShortToast(R.string.perm_forbid_finished, null, this);
	}

	@Override
	public void onClick(View v) {
		// cancel(true) interrupts the running task so its sleep ends early; AsyncTask then calls
		// onCancelled instead of onPostExecute, so the cancelled run shows no finished toast.
		if (mForbidAllTask != null) {
			if (mForbidAllTask.getStatus() != AsyncTask.Status.FINISHED) {
				mForbidAllTask.cancel(true);
			}
		}
		mForbidAllTask = new ForbidAllTask();
		mForbidAllTask.execute();
	}

	private class ForbidAllTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onTaskFinished();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			onTaskStarted();
		}

		@Override
		protected Void doInBackground(Void... params) {

			long beforeUpdateTime = SystemClock.uptimeMillis();

			PermManager pm = PermManager.getInstance(PermMainActivity.this);

			List<ApplicationInfo> infos = getPackageManager().getInstalledApplications(0);

			// As in PermListActivity, a /system APK path marks a system app. Every other package
			// goes to forbidAllPerms, which leaves packages with no stored record untouched.
			for (ApplicationInfo info : infos) {
				boolean result = info.publicSourceDir.startsWith("/system");
				if (!result) {
					pm.forbidAllPerms(info.packageName);
				}
			}

			long afterUpdateTime = SystemClock.uptimeMillis();

			// Pads the run to 500 ms: a 120 ms scan gives 500 + before - after = 380 ms of sleep,
			// and a scan of 500 ms or more gives zero or less, so there is no sleep.
			long timespan = 500 + beforeUpdateTime - afterUpdateTime;
			if (timespan > 0) {
				// keep the progress dialog up for at least 500 ms
				try {
					Thread.sleep(timespan);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

	}

}
