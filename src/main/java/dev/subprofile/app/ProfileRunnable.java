package dev.subprofile.app;

/**
 * {@link Runnable} used by {@link MainActivity} and {@link SettingsActivity}. Fields:
 * <ul>
 *   <li>{@link #activity}, {@link #profile} and {@link #freeze} are passed by {@link #run} to
 *       the chosen method.</li>
 *   <li>{@link #kind} is set by the constructor used and chooses which method to call:
 *       <ul>
 *         <li>0 = {@link MainActivity#applyAllFrozen}</li>
 *         <li>1 = {@link SettingsActivity#reportResult}</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public final class ProfileRunnable implements Runnable {
    /**
     * Constructor for calling {@link MainActivity#applyAllFrozen}.
     * @param activity Initializes field of same name.
     * @param profile Initializes field of same name.
     * @param thaw   Saved in {@link #freeze}.
     */
    public ProfileRunnable(MainActivity activity, IProfileService profile, boolean thaw) {
        // Kind is fixed by which constructor is used, so a caller cannot pair a MainActivity with
        // reportResult.
        kind = 0;
        this.activity = activity;  // save the activity to pass to the method
        this.profile = profile;  // save the IProfileService
        // The thaw argument is stored in freeze exactly as given, not inverted.
        this.freeze = thaw;
    }

    /**
     * Constructor for calling {@link SettingsActivity#reportResult}.
     * @param activity Initializes field of same name.
     * @param freeze Initializes field of same name.
     * @param profile Initializes field of same name.
     */
    public ProfileRunnable(SettingsActivity activity, boolean freeze, String profile) {
        // This overload always sets kind to 1.
        kind = 1;
        this.activity = activity;
        this.freeze = freeze;
        // In this overload the profile field holds a String, not an IProfileService.
        this.profile = profile;  // save the text to pass to the method
    }

    /**
     * {@link MainActivity} or {@link SettingsActivity} passed to the method chosen by
     * {@link #kind}.
     */
    public final BaseActivity activity;

    /**
     * {@link IProfileService} or {@link String} passed to the method chosen by {@link #kind}.
     */
    public final Object profile;

    /**
     * Flag passed to the method chosen by {@link #kind}.
     */
    public final boolean freeze;

    /**
     * Only the values 0 and 1 can be assigned, since both constructors set this field themselves.
     */
    public final int kind;

    @Override public final void run() {
        // Only 0 is tested; the else branch covers kind 1, the sole other value the constructors
        // assign.
        if (kind == 0)
            MainActivity.applyAllFrozen(     (MainActivity)     activity, (IProfileService) profile, freeze);
        else
            SettingsActivity.reportResult(   (SettingsActivity) activity, freeze, (String) profile);
    }
}
