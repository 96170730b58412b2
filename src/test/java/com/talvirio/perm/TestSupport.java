/*
 * Holds the state that tests change directly rather than through screens. Static fields are reset
 * by reflection, the network is faked through ConnectivityManager's shadow, and apps are faked
 * through the package manager's shadow. idleUntil is the one way tests wait for background work:
 * it runs posted main-looper tasks while worker threads carry on in real time.
 */
package com.talvirio.perm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.talvirio.perm.database.ApplicationForbidDB;
import com.talvirio.perm.database.FoxGuardSync;
import com.talvirio.perm.database.NotificationInterceptorDB;
import com.talvirio.perm.service.GuardService;
import com.talvirio.perm.ui.PermManager;
import com.talvirio.perm.util.SettingManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The tests' helpers: a fresh app, the network state, installed apps, waiting for background work. */
public class TestSupport {

	/** Clears the single instances and flags that outlive a test within one run. */
	public static void freshApp() throws Exception {
		// The fields are private and have no reset method, so they are set by reflection. Renaming
		// any of them in the app makes getDeclaredField throw here and fails every test's setup.
		setStatic(PermManager.class, "instance", null);
		setStatic(ApplicationForbidDB.class, "instance", null);
		setStatic(NotificationInterceptorDB.class, "instance", null);
		setStatic(SettingManager.class, "instance", null);
		// Also resets the guard sync switch and the service's alive flag, which a test that starts
		// the service or syncs would otherwise leave set.
		setStatic(FoxGuardSync.class, "sEnabled", false);
		setStatic(GuardService.class, "sAlive", false);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// The null target works only because each named field is static.
		field.set(null, value);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Sets the active network to Wi-Fi, either connected or disconnected. The app sees this as its
	 * only network, so offline here means no network at all.
	 */
	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Installs an app holding the given permissions; a system app's APK lies under /system. */
	public static void installApp(String pkg, boolean system, String... permissions) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// No system flag is set, so system or user is told by the APK path alone; for example,
		// com.example.sysreader becomes /system/app/com.example.sysreader.apk.
		info.applicationInfo.publicSourceDir = (system ? "/system/app/" : "/data/app/") + pkg + ".apk";
		info.requestedPermissions = permissions;
		// Every requested permission is marked granted, so the app sees each permission as held.
		info.requestedPermissionsFlags = new int[permissions.length];
		Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/** The permission string stored for a package in the "forbid" table, or null. */
	public static String storedPerm(String pkg) {
		Cursor c = ApplicationForbidDB.getInstance(app()).getDatabase().query("forbid",
				new String[] { "perm" }, "package = ?", new String[] { pkg }, null, null, null);
		try {
			// The cursor is closed whether or not a row was found; when there are several rows,
			// only the first one's perm is returned.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The condition is checked after each idle and before the deadline, so it is always tried
		// at least once. For example, () -> true runs the main looper exactly once, and a
		// condition still false after ten seconds fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			// The 20 ms sleep gives background threads real time to finish and post their results
			// before the looper is idled again.
			Thread.sleep(20);
		}
	}
}
