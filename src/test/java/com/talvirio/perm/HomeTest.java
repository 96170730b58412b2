/*
 * Robolectric tests of the home screen PermMainActivity: what it lists and starts on a first
 * start, the offline network dialog and its tick, opening a permission type only while
 * GuardService runs, and the forbid-all button. Each test starts from TestSupport.freshApp, and
 * results are read through Robolectric shadows of the started activities, services, dialogs and
 * toasts.
 */
package com.talvirio.perm;

import static com.talvirio.perm.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.perm.service.GuardService;
import com.talvirio.perm.ui.PermActivity;
import com.talvirio.perm.ui.PermMainActivity;
import com.talvirio.perm.ui.PermManager;
import com.talvirio.perm.ui.WelcomeActivity;
import com.talvirio.perm.ui.widget.CheckBoxView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/**
	 * Reads the text of a TextView under the given parent; an id of another kind of view fails
	 * with ClassCastException.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsTypesHeaderAndButtonWelcomeOnceAndStartsGuardService() {
		TestSupport.setOnline(true);
		PermMainActivity home = Robolectric.setupActivity(PermMainActivity.class);
		ListView list = (ListView) home.findViewById(R.id.perm_main_list);
		// Six rows, one per permission type; row 0 is the send SMS type and row 5 location.
		assertEquals(6, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Send SMS", text(first, R.id.appmgr_main_item_title));
		assertEquals("Apps that send messages", text(first, R.id.appmgr_main_item_detail));
		assertEquals("Location", text(list.getAdapter().getView(5, null, list), R.id.appmgr_main_item_title));
		assertEquals("Forbid all", ((Button) home.findViewById(R.id.forbid_button)).getText().toString());
		assertEquals("Permission Manager", text(home.getWindow().getDecorView(), R.id.header_text));
		// Online, so no network dialog is shown.
		assertNull(ShadowDialog.getLatestDialog());

		// getNextStartedService takes the first started service off the queue; on a first start it
		// is GuardService.
		assertEquals(GuardService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		// The welcome page is the next activity started.
		Intent welcome = shadowOf(home).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		// The welcome intent is built into a real activity so that its tap can be checked.
		WelcomeActivity page = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
		page.findViewById(R.id.welcomeImage).performClick();
		assertTrue(page.isFinishing());

		// A second start of home starts no activity, so the welcome page appears only once.
		PermMainActivity again = Robolectric.setupActivity(PermMainActivity.class);
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void offlineStartShowsNetworkDialogUntilItsTickTurnsItOff() {
		// Offline, so home shows the network dialog at creation.
		TestSupport.setOnline(false);
		PermMainActivity home = Robolectric.setupActivity(PermMainActivity.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The settings intent is read from the application's shadow, and the dialog is closed by
		// the click.
		dialog.findViewById(R.id.positiveButton).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
		assertFalse(dialog.isShowing());

		// A second offline start shows the dialog again, since the tick was never set.
		Robolectric.setupActivity(PermMainActivity.class);
		Dialog second = ShadowDialog.getLatestDialog();
		CheckBoxView tick = (CheckBoxView) second.findViewById(R.id.network_dialog_next_no_see);
		// One tap ticks the box, which stores network_show false.
		tick.performClick();
		assertTrue(tick.isChecked());
		// The continue button only closes the dialog.
		second.findViewById(R.id.negativeButton).performClick();
		assertFalse(second.isShowing());

		Robolectric.setupActivity(PermMainActivity.class);
		// A third start shows no new dialog: the latest one is still the second.
		assertSame(second, ShadowDialog.getLatestDialog());
	}

	@Test
	public void rowOpensItsTypeOnlyWhileGuardServiceIsAlive() {
		PermMainActivity home = Robolectric.setupActivity(PermMainActivity.class);
		// The welcome intent is taken off the queue so the checks below see only what the row
		// click starts.
		shadowOf(home).getNextStartedActivity();
		ListView list = (ListView) home.findViewById(R.id.perm_main_list);

		// Row 2 with no GuardService running starts nothing and toasts perm_no_root instead.
		list.performItemClick(null, 2, 2);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(home.getString(R.string.perm_no_root), ShadowToast.getTextOfLatestToast());

		// Creating the service sets its alive flag; the same row then opens PermActivity with
		// TYPE_CALL, so row 2 is the call type.
		Robolectric.buildService(GuardService.class).create();
		list.performItemClick(null, 2, 2);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(PermActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(PermManager.TYPE_CALL, intent.getIntExtra("permType", -1));
	}

	@Test
	public void forbidAllForbidsEveryTypeOfUserAppsWithARecord() throws Exception {
		// One user app and one system app, both given DEFAULT_USER_PERM as if synced.
		TestSupport.installApp("com.example.user", false);
		TestSupport.installApp("com.example.system", true);
		PermManager pm = PermManager.getInstance(app());
		pm.setPermissionByRemoteSync("com.example.user", PermManager.DEFAULT_USER_PERM);
		pm.setPermissionByRemoteSync("com.example.system", PermManager.DEFAULT_USER_PERM);
		final PermMainActivity home = Robolectric.setupActivity(PermMainActivity.class);

		// Forbid all works in the background behind a ProgressDialog; the test idles until that
		// dialog closes.
		home.findViewById(R.id.forbid_button).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		TestSupport.idleUntil(() -> !progress.isShowing());
		assertEquals(home.getString(R.string.perm_forbid_finished), ShadowToast.getTextOfLatestToast());
		// System apps are left out of forbid all, as the two stored strings show, and the user app
		// now reads PERM_FORBID for location too.
		assertEquals("afffffff", TestSupport.storedPerm("com.example.user"));
		assertEquals(PermManager.PERM_FORBID, pm.getPermission("com.example.user", PermManager.TYPE_LOCATION));
		assertEquals("annnnnnn", TestSupport.storedPerm("com.example.system"));
	}
}
