/*
 * Robolectric shadows and static switches that play the system's part in tests. Tests set
 * provisioningAllowed and unifiedPassword to choose what the shadowed DevicePolicyManager answers.
 * They read routes, profileName, profileEnabled and startedInProfile to see what the app asked of
 * that manager and of LauncherApps. The fields are static and shared by every test, so Dpm.reset,
 * run between tests as a Robolectric resetter, resets the base shadow and then returns each field
 * to its starting value.
 */
package dev.subprofile.app;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** The phone's part that Robolectric leaves out: what the system answers and records. */
public final class Phone {
    /**
     * Only static members are used; the class is never instantiated.
     */
    private Phone() {}

    /** Whether the system would let a managed profile be made. */
    public static boolean provisioningAllowed;
    /** Cross-profile routes added, as "action flags". */
    public static final List<String> routes = new ArrayList<>();
    /**
     * Last name and enabled state the app set through the shadowed manager; unifiedPassword starts
     * as true, and reset restores that.
     */
    public static String profileName;
    public static boolean profileEnabled;
    public static boolean unifiedPassword = true;
    /** Activities started in another profile through LauncherApps. */
    public static final List<String> startedInProfile = new ArrayList<>();

    @Implements(DevicePolicyManager.class)
    public static class Dpm extends ShadowDevicePolicyManager {
        @Resetter
        public static void reset() {
            // The base shadow's static state is reset first, then every switch and record list
            // here.
            ShadowDevicePolicyManager.reset();
            provisioningAllowed = false;
            routes.clear();
            profileName = null;
            profileEnabled = false;
            unifiedPassword = true;
            startedInProfile.clear();
        }

        @Implementation
        protected boolean isProvisioningAllowed(String action) {
            return provisioningAllowed;
        }

        @Implementation
        protected void addCrossProfileIntentFilter(ComponentName admin, IntentFilter filter, int flags) {
            // A route is stored as the filter's first action and the flags joined by a space, for
            // example "<action> 2" for FLAG_PARENT_CAN_ACCESS_MANAGED, and is kept only once
            // however often it is added.
            String route = filter.getAction(0) + " " + flags;
            if (!routes.contains(route)) routes.add(route);
        }

        @Implementation
        protected void setProfileName(ComponentName admin, String name) {
            profileName = name;
        }

        @Implementation
        protected void setProfileEnabled(ComponentName admin) {
            // Records only that the call was made, whichever admin is passed.
            profileEnabled = true;
        }

        @Implementation
        protected boolean isUsingUnifiedPassword(ComponentName admin) {
            return unifiedPassword;
        }
    }

    /** Robolectric's ICU data makes the platform's label trimming drop every label. */
    @Implements(LauncherActivityInfo.class)
    public static class LauncherInfo {
        @RealObject
        private LauncherActivityInfo real;

        @Implementation
        protected CharSequence getLabel() {
            // Loads the label straight from the activity's info through the package manager,
            // bypassing the platform's trimming.
            return real.getActivityInfo().loadLabel(RuntimeEnvironment.getApplication().getPackageManager());
        }
    }

    @Implements(LauncherApps.class)
    public static class Launcher extends org.robolectric.shadows.ShadowLauncherApps {
        @Implementation
        protected void startMainActivity(ComponentName component, UserHandle user, Rect bounds, Bundle opts) {
            // Nothing is started; the call is recorded as class name and user id, such as
            // "Main@10" for user 10.
            startedInProfile.add(component.getClassName() + "@" + user.getIdentifier());
        }
    }
}
