/*
 * Declares Robolectric shadows for TabHost, TabSpec, TabActivity and ActivityGroup with no methods
 * of their own, so the real framework code runs for those classes, plus one for
 * SdkSandboxActivityAuthority whose only method answers that no intent is a sandbox activity
 * intent.
 */
package com.talvirio.perm;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Part of the host's setup (robolectric.properties), not of the app: Robolectric's stock shadows of
 * the tab classes never create a tab's activity. These empty ones take their place, so that the
 * real LocalActivityManager creates, resumes and destroys it.
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class ShadowTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec {
	}

	@Implements(TabActivity.class)
	public static class ShadowTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class ShadowActivityGroup extends ShadowActivity {
	}

	/**
	 * isInAndroidSdk = false because the class is not in the public SDK, so Robolectric finds it
	 * by name.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class ShadowSdkSandboxActivityAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so every activity the tests launch is treated as an ordinary one.
			return false;
		}
	}
}
