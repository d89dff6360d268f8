/*
 * Forwards each received broadcast intent to the listener Updater currently holds, and drops it
 * when no listener is set.
 */
package dev.subprofile.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class UpdateResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Function1<Intent, Unit> listener = Updater.INSTANCE.getListener();
        if (listener != null) listener.invoke(intent);
    }
}
