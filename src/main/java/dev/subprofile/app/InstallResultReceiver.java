package dev.subprofile.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import h2.l_2;

/**
 * Forwards PackageInstaller status broadcasts to the running
 * InstallActivity, if one is waiting for them.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener means no InstallActivity is waiting, so the status is dropped.
        l_2 listener = InstallActivity.Companion.getListener();
        if (listener != null) {
            listener.g(intent);
        }
    }
}
