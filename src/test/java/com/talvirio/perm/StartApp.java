/*
 * Launches the home screen from the package's launch intent, then runs the service it starts
 * through Robolectric, which starts no service on its own. It prints the header, each permission
 * row and the bottom button, and whether GuardService reports itself alive, so the output reflects
 * the state after both the activity and the service have started.
 */
package com.talvirio.perm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.perm.service.GuardService;
import com.talvirio.perm.ui.PermMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of the README's start, not a test: starts the app as Android does and prints
 * what its home screen shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Taking the launch intent from the package manager checks that the app has a launcher
		// entry, just as the home screen would look for one.
		Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage("com.talvirio.perm");
		PermMainActivity home = Robolectric.buildActivity(PermMainActivity.class, launch).setup().get();
		Intent service = shadowOf(home).getNextStartedService();
		// Takes the service intent the home screen asked for and creates the service with it, then
		// delivers one start with flags 0 and start id 1.
		Robolectric.buildService(GuardService.class, service).create().startCommand(0, 1);

		System.out.println("header: " + ((TextView) home.findViewById(R.id.header_text)).getText());
		ListView list = (ListView) home.findViewById(R.id.perm_main_list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Builds each row anew from the adapter, so the printout reflects the list's data even
			// when no layout has run.
			android.view.View row = adapter.getView(i, null, list);
			System.out.println("row: " + ((TextView) row.findViewById(R.id.appmgr_main_item_title)).getText()
					+ " - " + ((TextView) row.findViewById(R.id.appmgr_main_item_detail)).getText());
		}
		System.out.println("button: " + ((TextView) home.findViewById(R.id.forbid_button)).getText());
		System.out.println("GuardService alive: " + GuardService.isServiceAlive());
		Thread.sleep(1000); // lets the start's reports reach the server before the host stops
	}
}
