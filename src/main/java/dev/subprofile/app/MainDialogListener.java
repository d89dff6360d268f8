package dev.subprofile.app;

import android.content.DialogInterface;

/**
 * DialogInterface.OnClickListener used by {@link MainActivity}. Fields:
 * <ul>
 *   <li>{@link #activity} is passed by {@link #onClick} to the chosen method.</li>
 *   <li>{@link #kind} is the state saved in this object for use by {@link #onClick} to
 *       choose which method to call:
 *       <ul>
 *         <li>0 = {@link MainActivity#openSettingsFromStatus}</li>
 *         <li>other = {@link MainActivity#createClone}</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public final class MainDialogListener implements DialogInterface.OnClickListener {
    /**
     * Constructs the {@link MainDialogListener}, saving {@link #activity} and {@link #kind}
     * fields.
     * @param activity Initializes field of same name.
     * @param kind Initializes field of same name; identifies which method is to be called by the
     *             {@link #onClick} method.
     */
    public MainDialogListener(MainActivity activity, int kind) {
        // Any kind other than 0 selects createClone.
        this.kind = kind;  // save which method is required
        // The same activity is passed to both targets.
        this.activity = activity;  // save the activity to pass to the method
    }

    /**
     * {@link MainActivity} passed to {@link MainActivity#openSettingsFromStatus} or {@link
     * MainActivity#createClone}.
     */
    public final MainActivity activity;

    /**
     * Identifies which method is to be called by {@link #onClick}. This field is initialized during
     * construction of the object.
     */
    public final int kind;

    /**
     * The dialog and the clicked button or item value are forwarded as received, so the target
     * method interprets the value.
     */
    @Override public final void onClick(DialogInterface dialogInterface, int ordinal) {
        // Call the method corresponding to the "kind" requested in the constructor call.
        switch (kind) {
            case  0: {
                MainActivity.openSettingsFromStatus(activity, dialogInterface, ordinal);
                break;
            }
            // Every non-zero kind, negative ones included, lands in createClone.
            default: {
                MainActivity.createClone(activity, dialogInterface, ordinal);
                break;
            }
        }
    }
}
