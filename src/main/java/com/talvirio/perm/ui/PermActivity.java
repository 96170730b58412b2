/*
 * Shows one permission type's apps in two tabs, user apps first and system apps second, each
 * hosting a PermListActivity started with the same permType and its own appType. The type comes
 * from the launching intent's permType extra and also picks the header title.
 */
package com.talvirio.perm.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.talvirio.perm.R;
import com.talvirio.perm.ui.widget.HeaderView;

/**
 * The screen of one permission type: a tab of user apps and a tab of system apps, each a
 * PermListActivity. A horizontal swipe changes the tab (SimpleTabHost).
 */
public class PermActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.perm_appmgr_layout);

		// Without the extra the screen falls back to TYPE_SMS.
		int permType = getIntent().getIntExtra("permType", PermManager.TYPE_SMS);
		HeaderView header = (HeaderView) findViewById(R.id.appmgr_apks_header);
		header.setText(getString(getTitleId(permType)));

		addTab(R.string.perm_userapp, PermListActivity.USERAPP, permType);
		addTab(R.string.perm_sysapp, PermListActivity.SYSAPP, permType);
	}

	private void addTab(int labelId, int appType, int permType) {
		Intent intent = new Intent(this, PermListActivity.class);
		intent.putExtra("appType", appType);
		intent.putExtra("permType", permType);
		String label = getString(labelId);
		TabHost tabHost = getTabHost();
		// The label serves both as the tab's tag and as its indicator, so the two labels must
		// differ.
		tabHost.addTab(tabHost.newTabSpec(label).setIndicator(label).setContent(intent));
	}

	/**
	 * Maps the type to its title string; any value not listed, TYPE_SMS included, gets perm_sms.
	 */
	private int getTitleId(int permType) {
		switch (permType) {
		case PermManager.TYPE_SEND_SMS:
			return R.string.perm_send_sms;
		case PermManager.TYPE_CALL:
			return R.string.perm_call;
		case PermManager.TYPE_CONTACTS:
			return R.string.perm_contacts;
		case PermManager.TYPE_LOCAL_NUMBER:
			return R.string.perm_local_number;
		case PermManager.TYPE_LOCATION:
			return R.string.perm_location;
		default:
			return R.string.perm_sms;
		}
	}
}
