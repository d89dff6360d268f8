package dev.subprofile.app;

import android.app.Activity;
import android.content.Intent;

import f.k_2;
import h2.l_2;

/**
 * {@link l_2} used by {@link Updater}. Fields {@link #task}, {@link #activity} and
 * {@link #name} are passed, together with the {@link Intent} given to {@link #g}, to
 * {@link Updater#scheduleInstallStatus}.
 */
public final class UpdaterIntentFunction implements l_2 {
    /**
     * Constructs the {@link UpdaterIntentFunction}, saving {@link
     * #task} and {@link #activity} and {@link #name} fields.
     * @param callback Saved in {@link #task}.
     * @param sender Saved in {@link #activity}.
     * @param url Saved in {@link #name}.
     */
    public UpdaterIntentFunction(k_2 callback, Activity sender, String url) {
        // The parameter names differ from the field names: callback goes to task, sender to
        // activity, and url to name.
        this.task = callback;
        this.activity = sender;
        this.name = url;
    }

    public final k_2 task;

    public final Activity activity;

    public final String name;

    /**
     * Calls {@link Updater#scheduleInstallStatus} with the given intent and the saved fields.
     * @param statusIntent {@link Intent} passed on to {@link Updater#scheduleInstallStatus}.
     * @return Result of {@link Updater#scheduleInstallStatus}.
     */
    @Override public final Object g(Object statusIntent) {
        String url = name;
        // The intent comes first here, then task, activity and url, which differs from the
        // constructor order. A null argument passes the cast unchanged.
        return Updater.scheduleInstallStatus((Intent) statusIntent, task, activity, url);
    }
}
