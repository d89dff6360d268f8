/*
 * On any broadcast it receives, runs Schedule's apply and then TempThaw's apply with the given
 * context.
 */
package dev.subprofile.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Schedule.INSTANCE.apply(context);
        TempThaw.INSTANCE.apply(context);
    }
}
