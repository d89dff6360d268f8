package dev.subprofile.app;

/**
 * {@link Runnable} used by {@link InstallActivity}. Fields:
 * <ul>
 *   <li>{@link #activity} is passed by {@link #run} to the chosen method.</li>
 *   <li>{@link #kind} is the state saved in this object for use by {@link #run} to choose which
 *       method to call:
 *       <ul>
 *         <li>0 = {@link InstallActivity#finishInstallDone}</li>
 *         <li>1 = {@link InstallActivity#finishSuccess}</li>
 *         <li>other = {@link InstallActivity#failUnreadable}</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public final class InstallRunnable implements Runnable {
    /**
     * Constructs the {@link InstallRunnable}, saving
     * {@link #activity} and {@link #kind} fields.
     * @param activity Initializes field of same name.
     * @param kind Initializes field of same name; identifies which method is to be called by the
     *             {@link #run} method.
     */
    public InstallRunnable(InstallActivity activity, int kind) {
        // No check is made on kind here; any value other than 0 or 1 is accepted and later routes
        // to failUnreadable.
        this.kind = kind;  // save which method is required
        // Stored as given, null included; the chosen method receives exactly this reference.
        this.activity = activity;  // save the activity to pass to the method
    }

    /**
     * {@link InstallActivity} passed to {@link InstallActivity#finishInstallDone} or {@link
     * InstallActivity#finishSuccess} or {@link InstallActivity#failUnreadable}.
     */
    public final InstallActivity activity;

    /**
     * Identifies which method is to be called by {@link #run}. This field is initialized during
     * construction of the object.
     */
    public final int kind;

    /**
     * Both fields are final, so posting the same instance more than once always calls the same
     * method with the same activity.
     */
    @Override public final void run() {
        // Select which method (above) to call with the activity based on kind (above).
        switch (kind) {
            case 0:  InstallActivity.finishInstallDone(activity);  break;
            case 1:  InstallActivity.finishSuccess(activity);      break;
            // Negative numbers and any value above 1 all land here, so an unexpected kind ends in
            // the failure path rather than doing nothing.
            default: InstallActivity.failUnreadable(activity);     break;
        }
    }
}
