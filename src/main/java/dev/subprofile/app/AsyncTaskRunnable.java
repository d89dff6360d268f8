/*
 * Carries four untyped arguments and a kind, and on run() casts them to call one static step: icon
 * caching or loading in MainActivity's adapter, a settings edit, or an update check, download or
 * install in Updater. The caller must put each argument in the slot and type its kind expects,
 * because nothing is checked until run() casts.
 */
package dev.subprofile.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.appcompat.app.AlertDialog;
import kotlin.jvm.functions.Function1;

import java.io.File;

public final class AsyncTaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public AsyncTaskRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Fixes kind to 1 and reorders the arguments into the slots case 1 reads: activity first,
     * entry second, service third, adapter fourth.
     */
    public AsyncTaskRunnable(MainActivity.AppAdapter adapter, MainActivity activity, IProfileService service, AppEntry entry) {
        this(activity, entry, service, adapter, 1);
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 ->
                MainActivity.AppAdapter.cacheIconAndRefresh((MainActivity) first, (AppEntry) second, (Bitmap) third, (MainActivity.AppAdapter) fourth);
            case 1 ->
                MainActivity.AppAdapter.loadIconAsync((MainActivity.AppAdapter) fourth, (MainActivity) first, (IProfileService) third, (AppEntry) second);
            case 2 ->
                SettingsActivity.applyServiceEdit((SettingsActivity) first, (Function1) second, (IProfileService) third, (String) fourth);
            case 3 ->
                Updater.handleInstallStatus((Intent) first, (AlertDialog) second, (Activity) third, (String) fourth);
            // third is passed on uncast, so any object type is accepted in that slot.
            case 4 ->
                Updater.onCheckResult((AlertDialog) first, (Activity) second, third, (String) fourth);
            case 5 ->
                Updater.installApk((Activity) first, (File) second, (AlertDialog) third, (String) fourth);
            // Kinds above 5 and negative kinds download, so first must be an Activity and second
            // an Updater.Latest.
            default ->
                Updater.downloadApk((Activity) first, (Updater.Latest) second, (AlertDialog) third, (String) fourth);
        }
    }
}
