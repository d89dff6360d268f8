package dev.subprofile.app;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import androidx.appcompat.app.AlertDialog;

/**
 * {@link Runnable} used by {@link InstallActivity}, {@link MainActivity}, {@link
 * SettingsActivity} and {@link Updater}.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Constructs the DispatchRunnable, saving the first and second arguments and the kind argument
     * into fields. The {@link #run()} method will interpret {@code kind} to choose which method to
     * call, and pass {@code first} and {@code second} to that target method.
     * @param first Saved and used by {@link #run()} : First argument to pass to the target method.
     * @param second Saved and used by {@link #run()} : Second argument to pass to the target method.
     * @param kind Saved and used by {@link #run()} : Identifies the method which will be called.
     */
    public DispatchRunnable(Object first, Object second, int kind) {
        // The arguments are kept as plain Object. A type mismatch therefore surfaces only as a
        // ClassCastException when run executes, not when the object is built.
        this.first = first;  // Save first, to pass to the method which will be called
        this.second = second;  // Save second, to pass to the method which will be called
        this.kind = kind;  // Save kind: which method will be called
    }

    /**
     * Arguments passed to the method chosen by {@link #kind}.
     */
    public final Object first, second;
    /**
     * Values 0 to 4 each pick one method; every other value, negative ones included, runs
     * checkForUpdates.
     */
    public final int kind;  // identifies which method will be called

    /**
     * The argument order is not uniform across cases. Cases 0, 1 and 4 expect the activity in
     * first, while cases 2, 3 and the default expect it in second.
     */
    @Override public final void run() {
        switch (kind) {
            case 0: InstallActivity .failCopy( (InstallActivity)  first, (Exception)   second);  return;
            case 1: InstallActivity .dispatchStatus( (InstallActivity) first, (Intent)      second);  return;
            case 2: MainActivity    .fetchApps(      (IProfileService) first, (MainActivity) second);  return;
            // List is a raw type here, so its element type is not checked at this cast.
            case 3: MainActivity    .applyLoadedApps( (List)          first, (MainActivity) second);  return;
            case 4: SettingsActivity.wipeAndReset(   (SettingsActivity) first, (IProfileService) second);  return;
            default:Updater.checkForUpdates( (AlertDialog)     first, (Activity) second);
        }
    }
}
