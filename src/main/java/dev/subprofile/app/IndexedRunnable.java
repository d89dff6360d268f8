package dev.subprofile.app;

import androidx.appcompat.app.AlertDialog;

/**
 * {@link Runnable} used by {@link MainActivity} and {@link Updater}. Fields:
 * <ul>
 *   <li>{@link #value} is the number to pass to the method when {@link #run} is called.</li>
 *   <li>{@link #target} is passed by {@link #run} to the chosen method.</li>
 *   <li>{@link #kind} is the state saved in this object for use by {@link #run} to
 *       choose which method to call:
 *       <ul>
 *         <li>0 = {@link MainActivity#retryAwaitProfile}</li>
 *         <li>other = {@link Updater#updateDownloadProgress}</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public final class IndexedRunnable implements Runnable {
    /**
     * Constructs the {@link IndexedRunnable}, saving {@link #value}, {@link #kind} and
     * {@link #target} fields.
     * @param value Initializes field of same name.
     * @param kind Initializes field of same name; identifies which method is to be called by the
     *             {@link #run} method.
     * @param target Initializes field of same name.
     */
    public IndexedRunnable(int value, int kind, Object target) {
        // The constructor takes value and then kind, and both are int. Swapping them at a call
        // site compiles but selects the wrong method.
        this.kind = kind;  // save which method is required
        // Typed as Object; the cast in run decides whether a MainActivity or a AlertDialog is needed.
        this.target = target;
        this.value = value;
    }

    /**
     * Numeric argument to the method chosen by {@link #kind}.
     */
    public final int value;

    /**
     * {@link MainActivity} or {@link AlertDialog} passed to the method chosen by {@link #kind}.
     */
    public final Object target;

    /**
     * Identifies which method is to be called by {@link #run}. This field is initialized during
     * construction of the object.
     */
    public final int kind;

    /**
     * A target that does not match the kind throws ClassCastException here, not at construction.
     */
    @Override public final void run() {
        switch (kind) {
            case 0: MainActivity.retryAwaitProfile( (MainActivity) target, value);  return;
            // Every kind other than 0 reaches this branch.
            default:Updater.updateDownloadProgress( (AlertDialog)          target, value);
        }
    }
}
