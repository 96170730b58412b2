/*
 * Robolectric tests of PermManager: how package added and removed broadcasts change its records,
 * when changes reach the guard app's provider, what survives a restart, how process names map to
 * packages, when a sync request goes out, and the summary texts. GuardProvider is registered under
 * the guard app's authority where a test needs it, and TestSupport.freshApp followed by
 * PermManager.getInstance models a restart.
 */
package com.talvirio.perm;

import static com.talvirio.perm.TestSupport.app;
import static com.talvirio.perm.TestSupport.storedPerm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.talvirio.perm.database.ApplicationForbidDB;
import com.talvirio.perm.database.FoxGuardSync;
import com.talvirio.perm.database.NotificationInterceptorDB;
import com.talvirio.perm.service.GuardService;
import com.talvirio.perm.stubs.GuardProvider;
import com.talvirio.perm.ui.PermManager;
import com.talvirio.perm.util.SharedPreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermManagerTest {

	private PermManager pm;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		pm = PermManager.getInstance(app());
	}

	/**
	 * Hands the broadcast to the receivers that the manifest registers for its action: Robolectric
	 * registers them without their data scheme, so a package: intent would not reach them.
	 */
	private static void broadcast(String action, String pkg, boolean replacing) {
		// Exactly one receiver must listen for the action; the assert fails the test otherwise.
		List<BroadcastReceiver> receivers = shadowOf(app()).getReceiversForIntent(new Intent(action));
		assertEquals(1, receivers.size());
		// EXTRA_REPLACING tells the receiver whether the package is being updated rather than
		// newly added or removed.
		receivers.get(0).onReceive(app(), new Intent(action, Uri.parse("package:" + pkg))
				.putExtra(Intent.EXTRA_REPLACING, replacing));
	}

	@Test
	public void packageBroadcastsChangeRecordsAndTheGuardAppTurnsSyncOnAndOff() throws Exception {
		// Registering the provider makes FoxGuardSync's URIs resolvable, but sync stays off until
		// the guard package is seen.
		GuardProvider guard = Robolectric.setupContentProvider(GuardProvider.class, FoxGuardSync.AUTHORITY);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.app", false);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.android.mms", false);
		// A user app gets DEFAULT_USER_PERM stored when added, while com.android.mms gets no
		// record.
		assertEquals(PermManager.DEFAULT_USER_PERM, storedPerm("com.example.app"));
		assertNull(storedPerm("com.android.mms"));

		pm.setPermission("com.example.app", PermManager.TYPE_SMS, PermManager.PERM_FORBID);
		// Sync is still off, so the first change does not reach the provider.
		assertTrue(guard.forbid.isEmpty());
		// The guard app's added broadcast turns sync on, and the next change sends the whole
		// string, with both forbids in it.
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.talvirio.guard", false);
		pm.setPermission("com.example.app", PermManager.TYPE_CALL, PermManager.PERM_FORBID);
		assertEquals("afnfnnnn", guard.forbid.get("com.example.app"));
		// Its removal turns sync off again, so the provider keeps the old string after the call
		// type is allowed.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.talvirio.guard", false);
		pm.setPermission("com.example.app", PermManager.TYPE_CALL, PermManager.PERM_ALLOWED);
		assertEquals("afnfnnnn", guard.forbid.get("com.example.app"));

		// With the guard app installed, a restart turns sync on without any broadcast.
		TestSupport.installApp("com.talvirio.guard", false);
		TestSupport.freshApp();
		pm = PermManager.getInstance(app());
		pm.setPermission("com.example.app", PermManager.TYPE_CONTACTS, PermManager.PERM_FORBID);
		assertEquals("affannnn", guard.forbid.get("com.example.app"));

		// A remove and add with EXTRA_REPLACING true keep the record; only a plain remove deletes
		// it.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.app", true);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.app", true);
		assertEquals("affannnn", storedPerm("com.example.app"));
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.app", false);
		assertFalse(pm.hasPackage("com.example.app"));
		assertNull(storedPerm("com.example.app"));
	}

	@Test
	public void permissionsOfTrustUnknownAndSyncedPackagesSurviveARestart() throws Exception {
		// com.android.phone reads as PERM_TRUST and an unknown package as PERM_ALLOWED without any
		// record.
		assertEquals(PermManager.PERM_TRUST, pm.getPermission("com.android.phone", PermManager.TYPE_SMS));
		assertEquals(PermManager.PERM_ALLOWED, pm.getPermission("com.example.unknown", PermManager.TYPE_SMS));
		pm.setPermissionByRemoteSync("com.example.app", "afnnnnfn");
		// Setting a type on a package without a record stores nothing.
		pm.setPermission("com.example.other", 7, PermManager.PERM_FORBID);
		assertFalse(pm.hasPackage("com.example.other"));

		TestSupport.freshApp();
		pm = PermManager.getInstance(app());
		assertEquals(PermManager.PERM_FORBID, pm.getPermission("com.example.app", PermManager.TYPE_SMS));
		assertEquals(PermManager.PERM_FORBID, pm.getPermission("com.example.app", PermManager.TYPE_SEND_SMS));
		// Type 9 reads PERM_ALLOWED even for a synced package.
		assertEquals(PermManager.PERM_ALLOWED, pm.getPermission("com.example.app", 9));
	}

	@Test
	public void processNamesMapToTheLongestKnownPackage() {
		pm.setPermissionByRemoteSync("com.example.app", PermManager.DEFAULT_USER_PERM);
		// The longest known package that prefixes the process name wins; an unknown name comes
		// back unchanged and null gives null.
		assertEquals("com.example.app", pm.getPackageByProcessName("com.example.app.remote.svc"));
		assertEquals("org.other.proc", pm.getPackageByProcessName("org.other.proc"));
		assertNull(pm.getPackageByProcessName(null));
	}

	@Test
	public void syncIsRequestedOnceAndOnlyWhileTheGuardProviderIsThere() throws Exception {
		ApplicationForbidDB db = ApplicationForbidDB.getInstance(app());
		// Without the provider no request goes out and need_sync stays true.
		pm.checkSync();
		assertTrue(db.checkNeedSync());

		final GuardProvider guard = Robolectric.setupContentProvider(GuardProvider.class, FoxGuardSync.AUTHORITY);
		pm.checkSync();
		// With the provider, one request is sent from a background thread, after which need_sync
		// is false.
		TestSupport.idleUntil(() -> guard.syncRequests == 1);
		assertFalse(db.checkNeedSync());
		pm.checkSync();
		// A third check sends nothing; the sleep leaves time for any background request before the
		// count is read.
		Thread.sleep(100);
		assertEquals(1, guard.syncRequests);
	}

	@Test
	public void summariesCountNotifyingAppsAndInterceptedNotifications() {
		// Before GuardService runs, both summaries show their off texts.
		assertEquals(app().getString(R.string.perm_no_root), pm.getPermSummary(app()));
		assertEquals(app().getString(R.string.perm_notification_closed), pm.getNotificationSummary(app()));

		Robolectric.buildService(GuardService.class).create();
		// Only the first of these two strings counts toward notifying apps, giving 1 apps notify.
		pm.setPermissionByRemoteSync("com.example.notify", "aaannaaa");
		pm.setPermissionByRemoteSync("com.example.quiet", "naaaaaan");
		assertEquals("1 apps notify", pm.getPermSummary(app()));
		// Storing false under setting 2 switches the permission summary to perm_closed.
		SharedPreferenceUtil.setBooleanPref(app(), "2", false);
		assertEquals(app().getString(R.string.perm_closed), pm.getPermSummary(app()));

		ContentValues row = new ContentValues();
		row.put("package", "com.example.notify");
		// One row in the notification table makes the notification summary count 1.
		NotificationInterceptorDB.getInstance(app()).getWritableDatabase().insert("notification", null, row);
		assertEquals("1 notifications intercepted", pm.getNotificationSummary(app()));
	}
}
