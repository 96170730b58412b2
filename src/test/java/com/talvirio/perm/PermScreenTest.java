/*
 * Drives the permission screens under Robolectric and checks what they show and do. It covers the
 * per-permission tab screen and its swipe between user and system apps, the app list with its
 * Forbid and Monitor buttons, and how the list picks up apps the background scan delivers late. It
 * also covers the header buttons, the custom check box and the pattern-checked text field. Apps
 * are faked with TestSupport.installApp, and the guard app's provider with GuardProvider, which is
 * registered before the list opens so that what the list sends it can be read back.
 */
package com.talvirio.perm;

import static com.talvirio.perm.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.talvirio.perm.database.FoxGuardSync;
import com.talvirio.perm.stubs.GuardProvider;
import com.talvirio.perm.ui.FeedbackActivity;
import com.talvirio.perm.ui.PermActivity;
import com.talvirio.perm.ui.PermListActivity;
import com.talvirio.perm.ui.PermMainActivity;
import com.talvirio.perm.ui.PermManager;
import com.talvirio.perm.ui.SettingMainActivity;
import com.talvirio.perm.ui.widget.CheckBoxView;
import com.talvirio.perm.ui.widget.EditTextRegEx;
import com.talvirio.perm.ui.widget.HeaderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermScreenTest {

	/**
	 * Clears the shared single instances before each test, so that a permission set in one test
	 * can't show up in the next.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/**
	 * Sends only a down and an up event at y 50, 10 ms apart, with no move events in between. The
	 * screen must therefore judge a swipe from the two end points alone.
	 */
	private static void swipe(View view, float fromX, float toX) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 50, 0));
	}

	/**
	 * Reads the appType extra of the activity embedded in the current tab; 0 means the extra is
	 * absent.
	 */
	private static int appTypeOf(PermActivity screen) {
		return screen.getLocalActivityManager().getCurrentActivity().getIntent().getIntExtra("appType", 0);
	}

	@Test
	public void typeScreenHasUserAndSystemTabsThatASwipeChanges() {
		Intent intent = new Intent(app(), PermActivity.class).putExtra("permType", PermManager.TYPE_CONTACTS);
		PermActivity screen = Robolectric.buildActivity(PermActivity.class, intent).setup().get();
		TabHost host = screen.getTabHost();
		assertEquals("Contacts", ((TextView) screen.findViewById(R.id.header_text)).getText().toString());
		assertEquals(2, host.getTabWidget().getTabCount());
		// The first tab opens on user apps, and the permission type is handed on to the embedded
		// list unchanged.
		assertEquals(PermListActivity.USERAPP, appTypeOf(screen));
		assertEquals(PermManager.TYPE_CONTACTS,
				screen.getLocalActivityManager().getCurrentActivity().getIntent().getIntExtra("permType", -1));

		// A leftward move of 150 px (400 to 250) changes tab, while one of 50 px (400 to 350) does
		// not. With two tabs, a swipe in either direction from one tab lands on the other:
		// leftward from tab 1 goes back to 0, and rightward from 0 goes to 1.
		swipe(host, 400, 250);
		assertEquals(1, host.getCurrentTab());
		assertEquals(PermListActivity.SYSAPP, appTypeOf(screen));
		swipe(host, 400, 350);
		assertEquals(1, host.getCurrentTab());
		swipe(host, 400, 250);
		assertEquals(0, host.getCurrentTab());
		swipe(host, 100, 300);
		assertEquals(1, host.getCurrentTab());
	}

	/**
	 * Waits until the background scan has posted at least one row. It then sleeps and idles the
	 * main looper once more, so that results posted just after the first row also land before the
	 * test asserts.
	 */
	private static ListView startList(int appType) throws Exception {
		Intent intent = new Intent(app(), PermListActivity.class)
				.putExtra("appType", appType).putExtra("permType", PermManager.TYPE_CONTACTS);
		PermListActivity activity = Robolectric.buildActivity(PermListActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.appmgr_apks_list);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 0);
		Thread.sleep(200);
		TestSupport.idleUntil(() -> true);
		return list;
	}

	/**
	 * Passes a null convert view so that each call builds a new row from the adapter's current
	 * data, never a recycled one.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the tick drawable was loaded from, which is how checked and
	 * unchecked are told apart here.
	 */
	private static int tick(View row) {
		Drawable tick = ((ImageView) row.findViewById(R.id.bSelect)).getDrawable();
		return shadowOf(tick).getCreatedFromResId();
	}

	@Test
	public void listShowsAppsHoldingThePermissionAndButtonsSetTheSelectedOnes() throws Exception {
		// The list must show only com.example.reader: plain lacks READ_CONTACTS, and sysreader,
		// whose APK lies under /system, belongs in the system tab.
		TestSupport.installApp("com.example.reader", false, "android.permission.READ_CONTACTS");
		TestSupport.installApp("com.example.plain", false, "android.permission.READ_SMS");
		TestSupport.installApp("com.example.sysreader", true, "android.permission.READ_CONTACTS");
		GuardProvider guard = Robolectric.setupContentProvider(GuardProvider.class, FoxGuardSync.AUTHORITY);
		// The guard app is installed with no permissions, next to its provider, so the list has
		// somewhere to send the forbid string.
		TestSupport.installApp("com.talvirio.guard", false);

		ListView list = startList(PermListActivity.USERAPP);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("com.example.reader", text(row(list, 0), R.id.appName));
		assertEquals("Allow", text(row(list, 0), R.id.appStatus));
		assertEquals(R.drawable.checkbox_tick_unchecked, tick(row(list, 0)));

		// Tapping a row selects it. Forbid then applies to the selected rows, shows the status in
		// opaque red (0xFFFF0000) and clears the selection.
		list.performItemClick(null, 0, 0);
		assertEquals(R.drawable.checkbox_tick_checked, tick(row(list, 0)));
		list.getRootView().findViewById(R.id.perm_apks_forbid).performClick();
		assertEquals("Forbid", text(row(list, 0), R.id.appStatus));
		assertEquals(0xFFFF0000, ((TextView) row(list, 0).findViewById(R.id.appStatus)).getCurrentTextColor());
		assertEquals(R.drawable.checkbox_tick_unchecked, tick(row(list, 0)));
		// The guard provider must receive the same string that the local table keeps, as the
		// Monitor step below shows.
		assertEquals("anfnnnnn", guard.forbid.get("com.example.reader"));

		// The Forbid step left no row selected, so Monitor must leave the stored string as it was.
		list.getRootView().findViewById(R.id.perm_apks_monitor).performClick();
		assertEquals("anfnnnnn", TestSupport.storedPerm("com.example.reader"));

		// Dropping the PermManager instance forces getPermission to read the database again, which
		// proves the Forbid was stored and not just held in memory.
		TestSupport.freshApp();
		assertEquals(PermManager.PERM_FORBID,
				PermManager.getInstance(app()).getPermission("com.example.reader", PermManager.TYPE_CONTACTS));
		ListView system = startList(PermListActivity.SYSAPP);
		assertEquals(1, system.getAdapter().getCount());
		assertEquals("com.example.sysreader", text(row(system, 0), R.id.appName));
	}

	@Test
	public void callLogListTakesAppsThatArriveBetweenLayouts() {
		TestSupport.installApp("com.example.calls", false, "android.permission.READ_CALL_LOG");
		TestSupport.installApp("com.example.dialer", false, "android.permission.READ_CALL_LOG");
		// Collects the AsyncTask work instead of running it, so the test decides exactly when the
		// scan runs.
		List<Runnable> scans = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(scans::add);
		Intent intent = new Intent(app(), PermListActivity.class)
				.putExtra("appType", PermListActivity.USERAPP).putExtra("permType", PermManager.TYPE_CALL);
		ListView list = (ListView) Robolectric.buildActivity(PermListActivity.class, intent).setup().get()
				.findViewById(R.id.appmgr_apks_list);
		// Runs the scan, then lets one main-looper task through; that first task must hand the
		// adapter exactly one of the two apps.
		scans.get(0).run();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(1, list.getAdapter().getCount());
		// The second app is posted between measure and layout. list.getCount(), the list's own
		// count rather than the adapter's, must include it once layout has run.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		shadowOf(Looper.getMainLooper()).runOneTask();
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		assertEquals(2, list.getCount());
	}

	@Test
	public void headerButtonsShowAndHandTheirOptionToTheListener() {
		PermMainActivity home = Robolectric.setupActivity(PermMainActivity.class);
		// Takes whatever activity the home screen started while it was set up, so the next read
		// gives the one that the right header button starts.
		shadowOf(home).getNextStartedActivity();
		home.findViewById(R.id.header_rbtn_img).performClick();
		assertEquals(SettingMainActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		SettingMainActivity settings = Robolectric.setupActivity(SettingMainActivity.class);
		HeaderView header = (HeaderView) settings.findViewById(R.id.setting_header);
		View left = settings.findViewById(R.id.header_lbtn);
		View right = settings.findViewById(R.id.header_rbtn);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.INVISIBLE, right.getVisibility());
		final List<Integer> options = new ArrayList<Integer>();
		header.setOnHeaderClickListener((v, option) -> options.add(option));
		// After setLeftType(HEADER_HOME), the left button hands HEADER_HOME to the listener, while
		// the right image, once shown, hands HEADER_NONE.
		header.setLeftType(HeaderView.HEADER_HOME);
		assertEquals(View.VISIBLE, left.getVisibility());
		settings.findViewById(R.id.slidingbutton).performClick();
		assertEquals(HeaderView.HEADER_HOME, (int) options.get(0));
		header.setLeftAction(false);
		assertEquals(View.INVISIBLE, left.getVisibility());
		assertEquals(View.INVISIBLE, right.getVisibility());
		header.setRightShown(true);
		settings.findViewById(R.id.header_rbtn_img).performClick();
		assertEquals(HeaderView.HEADER_NONE, (int) options.get(1));

		// The new screen never gets a listener, so its left button must finish the activity
		// itself.
		header.setOnHeaderClickListener(null);
		SettingMainActivity other = Robolectric.setupActivity(SettingMainActivity.class);
		other.findViewById(R.id.slidingbutton).performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void checkBoxTellsItsListenerOnlyOnSetChecked() {
		CheckBoxView box = (CheckBoxView) View.inflate(app(), R.layout.dialog_network, null)
				.findViewById(R.id.network_dialog_next_no_see);
		final List<Boolean> told = new ArrayList<Boolean>();
		box.setOnCheckedChangeListener((v, isChecked) -> told.add(isChecked));
		// setDefaultChecked changes the state silently; only setChecked notifies, once, with the
		// new value.
		box.setDefaultChecked(true);
		assertTrue(box.isChecked());
		assertTrue(told.isEmpty());
		box.setChecked(false);
		assertFalse(box.isChecked());
		assertEquals(1, told.size());
		assertFalse(told.get(0));
	}

	@Test
	public void contactFieldDropsTypedInputThatBreaksItsPattern() {
		FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
		EditText contact = (EditText) feedback.findViewById(R.id.str);
		// The feedback contact field drops typed input that breaks its pattern, so the appended
		// "!" never arrives. An EditTextRegEx built in code with no pattern keeps all input.
		contact.append("me@example.org");
		contact.append("!");
		assertEquals("me@example.org", contact.getText().toString());
		EditText plain = new EditTextRegEx(app());
		plain.append("any!");
		assertEquals("any!", plain.getText().toString());
	}
}
