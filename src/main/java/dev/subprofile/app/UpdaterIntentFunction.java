package dev.subprofile.app;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import kotlin.jvm.functions.Function1;

/**
 * {@link Function1} used by {@link Updater}. Fields {@link #task}, {@link #activity} and
 * {@link #name} are passed, together with the {@link Intent} given to {@link #invoke}, to
 * {@link Updater#scheduleInstallStatus}.
 */
public final class UpdaterIntentFunction implements Function1<Object, Object> {
    /**
     * Constructs the {@link UpdaterIntentFunction}, saving {@link
     * #task} and {@link #activity} and {@link #name} fields.
     * @param callback Saved in {@link #task}.
     * @param sender Saved in {@link #activity}.
     * @param url Saved in {@link #name}.
     */
    public UpdaterIntentFunction(AlertDialog callback, Activity sender, String url) {
        // The parameter names differ from the field names: callback goes to task, sender to
        // activity, and url to name.
        this.task = callback;
        this.activity = sender;
        this.name = url;
    }

    public final AlertDialog task;

    public final Activity activity;

    public final String name;

    /**
     * Calls {@link Updater#scheduleInstallStatus} with the given intent and the saved fields.
     * @param statusIntent {@link Intent} passed on to {@link Updater#scheduleInstallStatus}.
     * @return Result of {@link Updater#scheduleInstallStatus}.
     */
    @Override public final Object invoke(Object statusIntent) {
        String url = name;
        // The intent comes first here, then task, activity and url, which differs from the
        // constructor order. A null argument passes the cast unchanged.
        return Updater.scheduleInstallStatus((Intent) statusIntent, task, activity, url);
    }
}
