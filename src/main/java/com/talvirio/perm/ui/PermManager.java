/*
 * Holds each package's permission rules as a string of rule chars indexed by type, in a map loaded
 * once from the "forbid" table and written back to ApplicationForbidDB on every change;
 * setPermission also pushes changes to FoxGuardSync. getInstance keeps one shared instance built
 * from the first context passed in. getPermission answers PERM_TRUST for a fixed set of trusted
 * packages and PERM_ALLOWED when no rule is stored. PackageInstallerReceiver adds a record for
 * newly installed packages and deletes it on removal, and checkSync asks the sync provider for a
 * sync when the database flags one as needed.
 */
package com.talvirio.perm.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.talvirio.perm.R;
import com.talvirio.perm.database.ApplicationForbidDB;
import com.talvirio.perm.database.FoxGuardSync;
import com.talvirio.perm.database.NotificationInterceptorDB;
import com.talvirio.perm.service.GuardService;
import com.talvirio.perm.util.SettingManager;

import java.util.HashMap;
import java.util.HashSet;

public class PermManager {

	/**
	 * TYPE_MIN and TYPE_MAX are exclusive bounds, so setPermission accepts types 0 to 6; each type
	 * is the index of its rule char in a package's string.
	 */
	public static final int TYPE_MIN = -1;
	public static final int TYPE_NOTIFICATION = 0;
	public static final int TYPE_SEND_SMS = 6; //android.permission.SEND_SMS
	
	public static final int TYPE_SMS = 1; //android.permission.READ_SMS
	public static final int TYPE_CALL = 3; //android.permission.READ_CALL_LOG
	public static final int TYPE_CONTACTS = 2; //android.permission.READ_CONTACTS
	public static final int TYPE_LOCAL_NUMBER = 4; //android.permission.READ_PHONE_STATE
	public static final int TYPE_LOCATION = 5; //android.permission.ACCESS_FINE_LOCATION, android.permission.ACCESS_COARSE_LOCATION, android.permission.INSTALL_LOCATION_PROVIDER
	public static final int TYPE_MAX = 7;

	public static final char PERM_TRUST = 't'; 
	public static final char PERM_ALLOWED = 'a';
	public static final char PERM_NOTIFY = 'n';
	public static final char PERM_FORBID = 'f';
	

	/**
	 * Eight-char rule strings: char 0 holds the TYPE_NOTIFICATION rule and the rest cover the
	 * higher indices. For example, DEFAULT_USER_PERM allows notifications and sets notify for
	 * every other type.
	 */
	public static final String DEFAULT_SYS_PERM = "t" + "aaaaaaa";
	
	public static final String DEFAULT_USER_PERM = "a" + "nnnnnnn";
	public static final String FORBID_USER_PERM = "a" + "fffffff";
	
	public static final String DEFAULT_TRUST_PERM = "t" + "ttttttt";

	private HashMap<String, String> permMap = new HashMap<String, String>();

	private static PermManager instance = null;
	private ApplicationForbidDB mApplicationForbidDB;
	private Context context = null;
	
	private static HashSet<String> trustApps = null;
	public static PermManager getInstance(Context context) {
		if (instance == null) {
			instance = new PermManager(context);
		}
		return instance;
	}

	/**
	 * The instance keeps this context, so the first caller's context serves every later
	 * getInstance call.
	 */
	private PermManager(Context context) {
		mApplicationForbidDB = ApplicationForbidDB.getInstance(context);
		this.context = context;
		init();
		// The sync starts on while the guard app is installed.
		try {
			context.getPackageManager().getPackageInfo("com.talvirio.guard", 0);
			FoxGuardSync.setEnabled(true);
		} catch (PackageManager.NameNotFoundException e) {
			FoxGuardSync.setEnabled(false);
		}
	}
	
	// request a sync if one is needed and the sync provider is available
	public void checkSync() {
		ContentResolver resolver = context.getContentResolver();
		// The provider is acquired and released at once only to test that it exists. The need-sync
		// flag is cleared only in that case, so a missing provider leaves the flag set for the
		// next call.
		if(mApplicationForbidDB.checkNeedSync()) {
			IContentProvider provider = resolver.acquireProvider(FoxGuardSync.CONTENT_URI_FORBID);
			if (provider != null) {
				resolver.releaseProvider(provider);
				// first, request sync
				new Thread(new RequestSyncRunnable()).start();
				
				mApplicationForbidDB.setNeedSync(false);
			}
		}
	}
	
	// sends the sync request to the sync provider
	class RequestSyncRunnable implements Runnable {

		public void run() {
			// Running the query is the request itself; its cursor is not read and is closed at
			// once.
			Cursor c = context.getContentResolver().query(FoxGuardSync.CONTENT_URI_SYNC_REQUEST, null, null, null, null);
			if (c != null) {
				c.close();
			}
		}
		
	}

	private void init() {
		// Loads every row of the forbid table into permMap. Rows with a null package or rule
		// string are skipped, and a later row for the same package replaces an earlier one.
		SQLiteDatabase db = mApplicationForbidDB.getDatabase();
		final String[] selectString = { "package", "perm", };
		final Cursor c = db.query("forbid",
				selectString, null, null, null, null, null);

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String pkg = c.getString(0);
					String perm = c.getString(1);
					if (pkg != null && perm != null) {
						permMap.put(pkg, perm);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	public boolean hasPackage(String pkg) {
		return (permMap.get(pkg) != null);
	}
	
	/**
	 * Finds the stored package a process name belongs to by dropping dot segments from the end:
	 * "com.a.b.c" tries com.a.b.c, com.a.b, com.a, then com, and returns the first one with a
	 * record. With no match the name itself comes back, and a null name gives null.
	 */
	public String getPackageByProcessName(String processName) {
		String subString;
		int index;
		
		if (processName != null) {
			subString = processName;
			do {
				if (permMap.get(subString) != null) {
					return subString;
				}
				index = subString.lastIndexOf('.');
				if (index > 0) {
					subString = subString.substring(0, index);
				}
			}while(index > 0);
			return processName;
		}
		
		return null;
	}

	/**
	 * Trusted packages always get PERM_TRUST. Otherwise the result is the char at index type of
	 * the stored string, or PERM_ALLOWED when there is no record or the type falls outside the
	 * string. Example: stored "annnnnnn" with TYPE_CALL (3) gives 'n'.
	 */
	public char getPermission(String pkg, int type) {
		char result = PERM_ALLOWED;
		if (isTrustApp(pkg)) {
			result = PERM_TRUST;
		} else {
			String perms = permMap.get(pkg);
			if (perms != null && type < perms.length() && type >= 0) {
				result = perms.charAt(type);
			}
		}
		return result;
	}

	public void setPermission(String pkg, int type, char perm) {
		if (type > TYPE_MIN && type < TYPE_MAX) {
			String perms = permMap.get(pkg);

			// A package with no record starts from DEFAULT_USER_PERM, so setting TYPE_SMS to 'f'
			// stores "afnnnnnn".
			if (perms == null) {
				perms = DEFAULT_USER_PERM;
			}

			char[] ps = perms.toCharArray();
			ps[type] = perm;
			perms = String.valueOf(ps);
			permMap.put(pkg, perms);

			// Here the change goes to the map, the database and FoxGuardSync; addPermission,
			// forbidAllPerms and setPermissionByRemoteSync write only the map and the database.
			mApplicationForbidDB.set(pkg, perms);
			FoxGuardSync.update(context, pkg, perms);
		}

	}

	protected void addPermission(String pkg, String perm) {
		// Trusted packages get no record, matching getPermission, which answers PERM_TRUST for
		// them without reading one.
		if (pkg != null && perm != null && !isTrustApp(pkg)) {
			permMap.put(pkg, perm);
			mApplicationForbidDB.set(pkg, perm);
		}
	}

	protected void removePermission(String pkg) {
		permMap.remove(pkg);
		mApplicationForbidDB.delete(pkg);
	}

	/**
	 * Only packages that already have a record change: their first char is kept and the rest
	 * become PERM_FORBID, so "annnnnnn" becomes "afffffff".
	 */
	public void forbidAllPerms(String pkg) {
		String perm = permMap.get(pkg);
		if (perm != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(perm.charAt(0));
			sb.append(FORBID_USER_PERM.substring(1));
			perm = sb.toString();
			
			permMap.put(pkg, perm);
			mApplicationForbidDB.set(pkg, perm);
		}
	}

	public void setPermissionByRemoteSync(String pkg, String perm) {
		// Unlike addPermission, this does not check isTrustApp, so a trusted package can get a
		// stored record, though getPermission still reports it as PERM_TRUST.
		if (pkg != null && perm != null) {
			permMap.put(pkg, perm);
			mApplicationForbidDB.set(pkg, perm);
		}

	}

	public static boolean isTrustApp(String pkg) {
		// The set is built on the first call and reused afterwards; names match exactly.
		if (trustApps == null) {
			trustApps = new HashSet<String>();
			trustApps.add("android");
			trustApps.add("system_server");
			trustApps.add("com.android.mms");
			trustApps.add("com.android.phone");
			trustApps.add("com.android.contacts");
			trustApps.add("com.android.settings");
			trustApps.add("com.android.providers.settings");
			trustApps.add("com.android.systemui");
			trustApps.add("com.talvirio.perm");
			trustApps.add("com.talvirio.guard");
		}
		return trustApps.contains(pkg) ;
	}
	
	public String getPermSummary(Context context) {
		if (!GuardService.isServiceAlive()) {
			return context.getString(R.string.perm_no_root);
		}
		
		// When the setting named "2" is on, counts records whose rules for types 1 to 6 (substring
		// 1 to 7) include PERM_NOTIFY. For example, "aaanaaaa" counts, but "naaaaaaa" does not,
		// because char 0 is excluded.
		if(SettingManager.getInstance(context).getSettingFromName("2")) {
			int count = 0;
			for (String value : permMap.values()) {
				if (value.substring(1, 7).indexOf(PermManager.PERM_NOTIFY) >= 0) {
					++count;
				}
			}
			return String.format(context.getString(R.string.perm_summary), count);	
		} else {
			return context.getString(R.string.perm_closed);
		}
	}
	
	public String getNotificationSummary(Context context) {
		if (!GuardService.isServiceAlive()) {
			return context.getString(R.string.perm_notification_closed);
		}
		// Once the service is alive, the summary is simply the row count of
		// NotificationInterceptorDB.
		int count = NotificationInterceptorDB.getInstance(context).getCount();
		return String.format(context.getString(R.string.perm_notification_summary), count);
	}

	public static class PackageInstallerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			PermManager pm = PermManager.getInstance(context);

			Uri uri = intent.getData();
			// For package broadcasts the data URI has the form package:<name>, so the
			// scheme-specific part is the package name.
			String pkg = uri.getSchemeSpecificPart();
			boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

			if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
				// A new package gets DEFAULT_USER_PERM; an updated one keeps its record. Trust apps
				// get no record, since getPermission reports them as PERM_TRUST anyway.
				if (pkg != null && pkg.length() > 0) {
					// A replacing install of a package with no record still gets a default record.
					if (!isTrustApp(pkg) && !(replacing && pm.hasPackage(pkg))) {
						pm.addPermission(pkg, PermManager.DEFAULT_USER_PERM);
					}
				}
				// Installing com.talvirio.guard turns FoxGuardSync on, and removing it turns it off.
				if (pkg.equals("com.talvirio.guard")) {
					FoxGuardSync.setEnabled(true);
				}
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				if (pkg != null && pkg.length() > 0) {
					// A removal that is part of an update keeps the record, so the package's rules
					// carry over to the new version.
					if (!isTrustApp(pkg) && !replacing) {
						pm.removePermission(pkg);
					}
					
					if (pkg.equals("com.talvirio.guard")) {
						FoxGuardSync.setEnabled(false);
					}
				}
			}
		}
	}

}
