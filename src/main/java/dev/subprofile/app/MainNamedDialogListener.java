package dev.subprofile.app;

import android.content.DialogInterface;

/**
 * DialogInterface.OnClickListener used by {@link MainActivity}. Fields:
 * <ul>
 *   <li>{@link #activity} and {@link #name} are passed by {@link #onClick} to the chosen
 *       method.</li>
 *   <li>{@link #kind} is the state saved in this object for use by {@link #onClick} to
 *       choose which method to call:
 *       <ul>
 *         <li>0 = {@link MainActivity#onGroupOptionChosen}</li>
 *         <li>other = {@link MainActivity#copyTroubleInfo}</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public final class MainNamedDialogListener implements DialogInterface.OnClickListener {
    /**
     * Constructs the {@link MainNamedDialogListener}, saving {@link #activity}, {@link #name} and
     * {@link #kind} fields.
     * @param activity Initializes field of same name.
     * @param name Initializes field of same name.
     * @param kind Initializes field of same name; identifies which method is to be called by the
     *             {@link #onClick} method.
     */
    public MainNamedDialogListener(MainActivity activity, String name, int kind) {
        // Any kind other than 0 selects copyTroubleInfo.
        this.kind = kind;  // save which method is required
        this.activity = activity;  // save the activity to pass to the method
        // Stored as given, null included, and passed to both targets in the same position.
        this.name = name;
    }

    /**
     * {@link MainActivity} passed to {@link MainActivity#onGroupOptionChosen} or {@link
     * MainActivity#copyTroubleInfo}.
     */
    public final MainActivity activity;

    /**
     * Text passed to the method chosen by {@link #kind}.
     */
    public final String name;

    /**
     * Identifies which method is to be called by {@link #onClick}. This field is initialized during
     * construction of the object.
     */
    public final int kind;

    /**
     * The activity, the text, the dialog and the button or item value all reach the target in that
     * order.
     */
    @Override public final void onClick(DialogInterface dialogInterface, int ordinal) {
        // Call the method corresponding to the "kind" requested in the constructor call.
        switch (kind) {
        case  0: MainActivity.onGroupOptionChosen( activity, name, dialogInterface, ordinal);   break;
        // This is the last case, so the missing break does not cause a fall-through.
        default: MainActivity.copyTroubleInfo(     activity, name, dialogInterface, ordinal);
        }
    }
}
