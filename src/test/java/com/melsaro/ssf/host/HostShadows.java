package com.melsaro.ssf.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part (Robolectric as the Android device): shadows that let the real framework run
 * a TabActivity's pages. Listed in robolectric.properties.
 */
public final class HostShadows {
    private HostShadows() {}

    /** Robolectric's own TabHost shadow only records tabs; this empty one lets the real one run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    /**
     * Empty shadows like these let the real framework code of these classes run.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {}

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {}

    /** A page's getParent() is the TabActivity that the real LocalActivityManager set. */
    @Implements(Activity.class)
    public static class ParentActivity extends ShadowActivity {
        @RealObject private Activity realActivity;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            // If Robolectric's own parent is null, it falls back to the field that the real
            // LocalActivityManager sets.
            return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    /** Fails under Robolectric on SDK 35; no activity here is a sandbox one. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Every intent counts as not being a sandbox one.
            return false;
        }
    }
}
