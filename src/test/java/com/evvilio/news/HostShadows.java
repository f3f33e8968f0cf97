package com.evvilio.news;

import android.app.ActivityGroup;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part, as Android would do it: Robolectric's own shadows of TabHost, TabSpec and
 * ActivityGroup only record tabs, so these empty ones let the real TabHost and
 * LocalActivityManager create the tab activities; Android below SDK 21 accepts the implicit
 * service intent that Main starts CheckNewsService with; the cookie manager ignores a null
 * cookie value, which Robolectric's own one throws on.
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ImplicitServiceContext extends ShadowContextImpl {
		@Implementation
		@Override
		protected void validateServiceIntent(Intent service) {
		}
	}

	@Implements(CookieManager.class)
	public static class NullCookieIgnored {
		private static CookieManager instance;

		@Implementation
		protected static CookieManager getInstance() {
			if (instance == null)
				instance = new RoboCookieManager() {
					@Override
					public void setCookie(String url, String value) {
						if (value != null)
							super.setCookie(url, value);
					}
				};
			return instance;
		}

		@Resetter
		public static void reset() {
			instance = null;
		}
	}
}
