package dev.subprofile.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import h2.l_2;

public final class UpdateResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener registered, the result is dropped.
        l_2 listener = Updater.INSTANCE.getListener();
        if (listener != null) listener.g(intent);
    }
}
