/*
 * Checks the settings list's four entries against a local AppServer. Entry 0 checks for updates
 * and downloads the newer APK, entry 1 opens feedback and posts it, entry 2 shares, and entry 3
 * shows the about dialog. A last test checks the install and start reports sent from the home
 * screen. Each test gets its own server folder: files written there are what the server hands out,
 * and lines it appends there are what the app sent, so server state never crosses tests.
 * Background replies are awaited by idling the main looper until a toast, a dialog or a started
 * activity appears.
 */
package com.talvirio.perm;

import static com.talvirio.perm.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.perm.stubs.AppServer;
import com.talvirio.perm.ui.FeedbackActivity;
import com.talvirio.perm.ui.PermMainActivity;
import com.talvirio.perm.ui.SettingMainActivity;
import com.talvirio.perm.util.SharedPreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AppServer server;
	private ActivityController<SettingMainActivity> controller;
	private SettingMainActivity settings;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		// The server listens on the fixed port that the app's download address (localhost:18080)
		// points to. It must be stopped in tearDown, or the next test's server could not bind that
		// port.
		server = new AppServer(folder.getRoot(), AppServer.PORT);
		controller = Robolectric.buildActivity(SettingMainActivity.class).setup();
		settings = controller.get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Positions follow the settings list as these tests use it: 0 update, 1 feedback, 2 share, 3
	 * about.
	 */
	private void tapItem(int position) {
		((ListView) settings.findViewById(R.id.setting_listview)).performItemClick(null, position, position);
	}

	private void serverFile(String name, String content) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), content.getBytes("UTF-8"));
	}

	/**
	 * A file that was never written gives an empty list, so a test can assert that nothing reached
	 * the server.
	 */
	private List<String> serverLines(String name) throws Exception {
		File file = new File(folder.getRoot(), name);
		return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
	}

	private static void awaitToast(final String text) throws Exception {
		TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Waits until the latest dialog is no longer the given one; pass null when no dialog has been
	 * shown yet.
	 */
	private Dialog awaitNewDialog(final Dialog previous) throws Exception {
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != previous);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void updateWarnsOfflineAndOffersANewerVersionFromTheServer() throws Exception {
		TestSupport.setOnline(false);
		tapItem(0);
		// The offline warning comes at once, without idling, so the app checks connectivity before
		// any request.
		assertEquals(settings.getString(R.string.no_net_warn), ShadowToast.getTextOfLatestToast());

		TestSupport.setOnline(true);
		// A served version of "1" must yield the up-to-date toast, while "2" must yield the update
		// offer.
		serverFile("version", "1");
		tapItem(0);
		awaitToast(settings.getString(R.string.update_lastest));

		serverFile("version", "2");
		serverFile("perm.apk", "newer apk");
		tapItem(0);
		Dialog offer = awaitNewDialog(null);
		offer.findViewById(R.id.positiveButton).performClick();
		// With external storage not mounted, accepting the offer stops at once with the no-SD-card
		// toast and nothing is downloaded.
		assertEquals(settings.getString(R.string.update_no_sdcard), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tapItem(0);
		awaitNewDialog(offer).findViewById(R.id.positiveButton).performClick();
		TestSupport.idleUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent must point at a local copy whose bytes equal the served perm.apk.
		File apk = new File(install.getData().getPath());
		assertEquals("newer apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));

		tapItem(0);
		Dialog last = ShadowDialog.getLatestDialog();
		awaitNewDialog(last).findViewById(R.id.positiveButton).performClick();
		// The activity is destroyed right after a download is accepted. After a sleep and one
		// idle, no install intent may have been started by the download that finishes later.
		controller.destroy();
		Thread.sleep(300);
		TestSupport.idleUntil(() -> true);
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void feedbackChecksItsFieldsAndPostsThemToTheServer() throws Exception {
		TestSupport.setOnline(false);
		tapItem(1);
		// While offline, the feedback entry must start no activity.
		assertNull(shadowOf(settings).getNextStartedActivity());
		TestSupport.setOnline(true);
		tapItem(1);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		TextView content = (TextView) feedback.findViewById(R.id.content);
		TextView contact = (TextView) feedback.findViewById(R.id.str);

		// Sending checks the content first, then the contact, so an empty form reports only the
		// content error.
		feedback.findViewById(R.id.sendbutton).performClick();
		assertEquals(feedback.getString(R.string.feedback_error_content), ShadowToast.getTextOfLatestToast());
		content.setText("Works well");
		feedback.findViewById(R.id.sendbutton).performClick();
		assertEquals(feedback.getString(R.string.feedback_error_contact), ShadowToast.getTextOfLatestToast());

		contact.setText("me@example.org");
		feedback.findViewById(R.id.sendbutton).performClick();
		awaitToast(feedback.getString(R.string.feedback_send_success));
		assertTrue(feedback.isFinishing());
		// The server stores the decoded body, so one send is exactly one line with content before
		// contact.
		assertEquals(Collections.singletonList("content=Works well&contact=me@example.org"), serverLines("feedback"));

		// With the server stopped, the send fails, and the screen stays open so the user can try
		// again.
		server.stop();
		FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		((TextView) again.findViewById(R.id.content)).setText("Again");
		((TextView) again.findViewById(R.id.str)).setText("me@example.org");
		again.findViewById(R.id.sendbutton).performClick();
		awaitToast(again.getString(R.string.feedback_send_fail));
		assertFalse(again.isFinishing());
	}

	@Test
	public void shareOffersTheAppsTextInAChooser() {
		tapItem(2);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Permission Manager", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Permission Manager decides which apps may read your messages, calls, contacts, number and "
				+ "location. Get it at http://localhost:18080/perm.apk",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutShowsVersionAndDownloadAddressUntilOk() {
		tapItem(3);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("About", ((TextView) about.findViewById(R.id.title)).getText().toString());
		assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.versiontext)).getText().toString());
		assertEquals("Download: http://localhost:18080/perm.apk",
				((TextView) about.findViewById(R.id.downtext)).getText().toString());
		about.findViewById(R.id.positiveButton).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void startsReportTheInstallOnceAndTheDaysFirstStart() throws Exception {
		// Waits until the first start has stored both its install flag and its report day. The
		// second start, with both already stored, must add no line; after a short sleep, the
		// reports are sorted because their order of arrival is not fixed.
		Robolectric.setupActivity(PermMainActivity.class);
		TestSupport.idleUntil(() -> SharedPreferenceUtil.getBooleanPref(app(), "install_reported", false)
				&& !"".equals(SharedPreferenceUtil.getStringPref(app(), "start_reported_day", "")));
		Robolectric.setupActivity(PermMainActivity.class);
		Thread.sleep(300);
		assertArrayEquals(new String[] { "type=install&package=com.talvirio.perm", "type=start&package=com.talvirio.perm" },
				serverLines("reports").stream().sorted().toArray());
	}
}
