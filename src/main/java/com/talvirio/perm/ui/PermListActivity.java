/*
 * Lists installed apps for one permission type and lets the user set that type's rule for several
 * of them at once. onCreate reads the app group and type from the intent, then init starts
 * ScanTask and builds the list. The task filters packages off the main thread and publishes each
 * kept one as a row, which onProgressUpdate appends to mData, the list the adapter shows. Tapping
 * a row flips its selection, and each of the three buttons passes its rule char to doAction, which
 * writes it through PermManager for every selected row and clears the selection.
 */
package com.talvirio.perm.ui;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.talvirio.perm.R;
import com.talvirio.perm.ui.adapter.ApplicationListAdapter;

import java.util.ArrayList;
import java.util.List;

public class PermListActivity extends Activity implements AdapterView.OnItemClickListener {
	
	/**
	 * Values of the appType extra; filterPackage treats every value other than SYSAPP as the
	 * user-app group.
	 */
	public static final int USERAPP = 1;
	public static final int SYSAPP  = 2;
	
	private int appType;
	private int permType; 
	
	private PackageManager mPm;
	private PermManager    mPermChecker;
	
	private ArrayList<ApplicationListAdapter.AppItem> mData;
	
	private ApplicationListAdapter adapter;
	private ListView listView;

	private String textAllowed;
	private String textNotify;
	private String textForbid;
			  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Missing extras fall back to the system-app group and TYPE_NOTIFICATION.
		appType = getIntent().getIntExtra("appType", SYSAPP);
		permType = getIntent().getIntExtra("permType", PermManager.TYPE_NOTIFICATION);
		
		setContentView(R.layout.perm_apks_list);
		
		// Labels are resolved once here, so getStatusString only hands back stored strings,
		// including when ScanTask calls it off the main thread.
		textAllowed = getString(R.string.perm_request_allowed);
		textNotify = getString(R.string.perm_request_nofity);
		textForbid = getString(R.string.perm_request_forbid);
		init();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws the visible rows so status and selection changes show up again; mData itself is
		// not rescanned.
		listView.invalidateViews();
	}
	
	public void onStop() {
		super.onStop();
		
	}
	
	private void init(){
		mPermChecker = PermManager.getInstance(this);
		mPm = getPackageManager();
		
		mData = new ArrayList<ApplicationListAdapter.AppItem>();
		
		// initData starts the scan before initView creates the adapter. This works because
		// onProgressUpdate is delivered on the main thread, which cannot run it until the current
		// onCreate call returns, so both calls must stay in the same main-thread pass.
		initData();
		initView();
	}
	
	class ScanTask extends AsyncTask<Void, ApplicationListAdapter.AppItem, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Every installed package runs through filterPackage, and each kept one is published
			// as its own row together with its current rule for permType.
			List<ApplicationInfo> mInstalledPackages = mPm.getInstalledApplications(0);
			for(ApplicationInfo info : mInstalledPackages){
				if(filterPackage(info)){
					
					ApplicationListAdapter.AppItem item = new ApplicationListAdapter.AppItem();
					CharSequence name = info.loadLabel(mPm);
					
					item.mInfo = info;
					// A null label falls back to the package name.
					item.mName = name != null ? name.toString() : info.packageName;
					item.mPackageName = info.packageName;
					item.bSelected = false;

					item.mPackageStatusCode = mPermChecker.getPermission(item.mPackageName, permType);
					item.mPackageStatus = getStatusString(item.mPackageStatusCode);
					publishProgress(item);
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(ApplicationListAdapter.AppItem... values) {
			super.onProgressUpdate(values);
			// The adapter was built over this same list in initView, so adding here and
			// notifying the adapter is enough to show the new row.
			mData.add(values[0]);
			adapter.notifyDataSetChanged();
		}
		
	}
	
	private void initData(){
		ScanTask scanTask = new ScanTask();
		scanTask.execute();
	}
	
	/**
	 * Keeps a package only when it is not trusted for permType, holds the matching Android
	 * permission, and its system or user kind matches appType. Example: with appType USERAPP and
	 * permType TYPE_SMS, an app under /data that is granted READ_SMS and rated 'n' is kept, while
	 * the same app under /system is dropped.
	 */
	private boolean filterPackage(ApplicationInfo info){
		char permStatus = mPermChecker.getPermission(info.packageName, permType);
		boolean result = PermManager.PERM_TRUST != permStatus;
		
		if(result){
			//check permission
			boolean bhasPerm = hasPermission(info.packageName);
			
			if(bhasPerm){
				boolean isSystem = isSystemApp(info);
				if(appType != SYSAPP){
					result = !isSystem;
				}else{
					result = isSystem;
				}
			}else{
				result = false;
			}
			
		}
		return result;
	}
	
	/**
	 * Maps permType to the Android permission or permissions that make the type relevant.
	 * TYPE_NOTIFICATION needs none, and a type with no case leaves result at true, so those
	 * packages pass.
	 */
	private boolean hasPermission(String pkg){
		boolean result = true;
		switch(permType){
			case PermManager.TYPE_NOTIFICATION:return true;
			case PermManager.TYPE_CALL: {
				int state = mPm.checkPermission("android.permission.READ_CALL_LOG", pkg);
				result = state == PackageManager.PERMISSION_GRANTED;
				break;
			}
			case PermManager.TYPE_CONTACTS: {
				int state = mPm.checkPermission("android.permission.READ_CONTACTS", pkg);
				result = state == PackageManager.PERMISSION_GRANTED;
				break;
			}
			case PermManager.TYPE_LOCAL_NUMBER: {
				int state = mPm.checkPermission("android.permission.READ_PHONE_STATE", pkg);
				result = state == PackageManager.PERMISSION_GRANTED;
				break;
			}
			case PermManager.TYPE_LOCATION: {
				// any one of the location permissions is enough
				int fineState = mPm.checkPermission("android.permission.ACCESS_FINE_LOCATION", pkg);
				int coarseState = mPm.checkPermission("android.permission.ACCESS_COARSE_LOCATION", pkg);
				int providerState = mPm.checkPermission("android.permission.INSTALL_LOCATION_PROVIDER", pkg);
				result = fineState == PackageManager.PERMISSION_GRANTED
						|| coarseState == PackageManager.PERMISSION_GRANTED
						|| providerState == PackageManager.PERMISSION_GRANTED;
				break;
			}
			case PermManager.TYPE_SMS: {
				int state = mPm.checkPermission("android.permission.READ_SMS", pkg);
				result = state == PackageManager.PERMISSION_GRANTED;
				break;
			}
			case PermManager.TYPE_SEND_SMS: {
				int state = mPm.checkPermission("android.permission.SEND_SMS", pkg);
				result = state == PackageManager.PERMISSION_GRANTED;
				break;
			}
		}
		return result;
	}
	
	private boolean isSystemApp(ApplicationInfo info){
		String sourceDir = info.publicSourceDir;
		// An app counts as system when its public APK path begins with /system.
		return sourceDir.startsWith("/system");
	}
	
	/**
	 * Turns a rule char into its label. Any other char, PERM_TRUST included, gives null;
	 * filterPackage keeps such rows out of the list by dropping trusted packages.
	 */
	private String getStatusString(int status){
		switch(status){
			case PermManager.PERM_ALLOWED: return textAllowed;
			case PermManager.PERM_NOTIFY: return textNotify;
			case PermManager.PERM_FORBID: return textForbid;
		}
		return null;
	}
	
	private void initView(){
		listView = (ListView)findViewById(R.id.appmgr_apks_list);
		
		adapter = new ApplicationListAdapter(this, mData);
		listView.setAdapter(adapter);
		listView.setDivider(getResources().getDrawable(R.drawable.divider));
		listView.setOnItemClickListener(this);
		
		initButtons();
	}
	
	private void initButtons(){
		Button button = null;
		
		button = (Button) findViewById(R.id.perm_apks_trust);
		button.setOnClickListener(new TrustButtonClickListener(PermManager.PERM_ALLOWED));
		button = (Button) findViewById(R.id.perm_apks_monitor);
		button.setOnClickListener(new TrustButtonClickListener(PermManager.PERM_NOTIFY));
		button = (Button) findViewById(R.id.perm_apks_forbid);
		button.setOnClickListener(new TrustButtonClickListener(PermManager.PERM_FORBID));
	}
	
	class TrustButtonClickListener implements View.OnClickListener {

		private char buttonAction;

		TrustButtonClickListener(char buttonAction) {
			this.buttonAction = buttonAction;
		}

		@Override
		public void onClick(View view) {
			// The redraw is needed because doAction changes items in place without notifying the
			// adapter.
			doAction(buttonAction);
			listView.invalidateViews();
		}
	}
	
	/**
	 * For every selected row, writes buttonAction for permType through setPermission, which also
	 * persists and syncs it, then updates the row's label and code and deselects it. With nothing
	 * selected it does nothing.
	 */
	private void doAction(char buttonAction){
		for(ApplicationListAdapter.AppItem item : mData){
			if(item.bSelected){
				mPermChecker.setPermission(item.mPackageName, permType, buttonAction);
				item.mPackageStatus = getStatusString(buttonAction);
				item.mPackageStatusCode = buttonAction;
				item.bSelected = false;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes mData directly, since the adapter shows that list in order.
		mData.get(position).bSelected = !mData.get(position).bSelected;
		listView.invalidateViews();
	}

}
