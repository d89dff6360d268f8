/*
 * Device admin receiver for the profile: when provisioning completes it hands the intent to
 * ProfileSetup.finish. Its Companion builds the admin ComponentName that DevicePolicyManager calls
 * such as enableSystemApp need.
 */
package dev.subprofile.app;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class AdminReceiver extends DeviceAdminReceiver {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}

        public static ComponentName component(Context context) {
            return new ComponentName(context.getApplicationContext(), AdminReceiver.class);
        }
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        ProfileSetup.INSTANCE.finish(context, intent);
    }
}
