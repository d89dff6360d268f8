package dev.subprofile.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Forwards PackageInstaller status broadcasts to the running
 * InstallActivity, if one is waiting for them.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener means no InstallActivity is waiting, so the status is dropped.
        Function1<Intent, Unit> listener = InstallActivity.Companion.getListener();
        if (listener != null) {
            listener.invoke(intent);
        }
    }
}
