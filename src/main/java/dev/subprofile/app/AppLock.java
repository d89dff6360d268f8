/*
 * Tracks started activities to relock the app when the user leaves it. Each start adds one to a
 * counter and each stop subtracts one. When the count falls to zero without a configuration change
 * or an intended departure, locked is set, and the cached profile service is dropped and released
 * on another thread. BaseActivity reads enabled and locked on each start to decide whether to show
 * LockActivity.
 */
package dev.subprofile.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.biometric.BiometricManager;

public final class AppLock implements Application.ActivityLifecycleCallbacks {

    /**
     * Accepts weak biometrics or the device PIN, pattern or password.
     */
    public static final int AUTH =
            BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    private AppLock() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lock", Context.MODE_PRIVATE);
    }

    public static final AppLock INSTANCE = new AppLock();

    /**
     * Starts true, so the first start of the process counts as locked until something clears it.
     */
    public static boolean locked = true;

    /**
     * Set before leaving the app on purpose, and cleared as soon as any activity of this app
     * starts again or comes back to the front, as it does from a screen that only floats over it.
     */
    public static boolean expectReturn;

    /**
     * Counts starts minus stops. Going from activity A to B, B starts (count 2) before A stops
     * (count 1), so the count stays above zero and nothing locks.
     */
    private static int started;

    public final void setLocked(boolean locked) {
        AppLock.locked = locked;
    }

    public final boolean getExpectReturn() {
        return expectReturn;
    }

    public static void setExpectReturn(boolean expectReturn) {
        AppLock.expectReturn = expectReturn;
    }

    public static boolean available(Context context) {
        return BiometricManager.from(context).canAuthenticate(AUTH) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("enabled", enabled).apply();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        expectReturn = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        expectReturn = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
        // isChangingConfigurations keeps a rotation, where the count briefly reaches zero, from
        // locking.
        if (started <= 0 && !expectReturn && !activity.isChangingConfigurations()) {
            locked = true;
            IProfileService service = ProfileLink.INSTANCE.getService();
            // The service is cleared before release, so later lookups through ProfileLink get null
            // rather than the service being released.
            ProfileLink.INSTANCE.setService(null);
            if (service != null) {
                // release runs on a new thread, and releaseQuietly ignores any failure.
                new Thread(() -> releaseQuietly(service)).start();
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private static void releaseQuietly(IProfileService service) {
        try {
            service.release();
        } catch (Throwable ex) {
        }
    }

}
