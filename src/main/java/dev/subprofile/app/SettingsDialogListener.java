package dev.subprofile.app;

import android.content.DialogInterface;

/**
 * DialogInterface.OnClickListener used by {@link SettingsActivity}. Fields:
 * <ul>
 *   <li>{@link #activity} is passed by {@link #onClick} to the chosen method.</li>
 *   <li>{@link #kind} is the state saved in this object for use by {@link #onClick} to
 *       choose which method to call:
 *       <ul>
 *         <li>0 = {@link SettingsActivity#showFinalDeleteConfirm}</li>
 *         <li>other = {@link SettingsActivity#confirmFinalDelete}</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    /**
     * Constructs the {@link SettingsDialogListener}, saving {@link #activity} and {@link #kind}
     * fields.
     * @param activity Initializes field of same name.
     * @param kind Initializes field of same name; identifies which method is to be called by the
     *             {@link #onClick} method.
     */
    public SettingsDialogListener(SettingsActivity activity, int kind) {
        // The only test on kind is against 0; any other value selects confirmFinalDelete.
        this.kind = kind;  // save which method is required
        // The same activity is passed whichever dialog is shown.
        this.activity = activity;  // save the activity to pass to the method
    }

    /**
     * {@link SettingsActivity} passed to {@link SettingsActivity#showFinalDeleteConfirm} or {@link
     * SettingsActivity#confirmFinalDelete}.
     */
    public final SettingsActivity activity;

    /**
     * Identifies which method is to be called by {@link #onClick}. This field is initialized during
     * construction of the object.
     */
    public final int kind;

    /**
     * The test is written as kind != 0, so the first branch is the non-zero case. Swapping the
     * branches without flipping the test would invert which dialog step runs. The whichButton
     * value is forwarded as given, either a negative DialogInterface button constant or a list
     * item index.
     */
    @Override public final void onClick(DialogInterface dialogInterface, int whichButton) {
        // Call the method corresponding to the "kind" requested in the constructor call.
        if (kind != 0)
            SettingsActivity.confirmFinalDelete(activity, dialogInterface, whichButton);
        else
            SettingsActivity.showFinalDeleteConfirm(activity, dialogInterface, whichButton);
    }
}
