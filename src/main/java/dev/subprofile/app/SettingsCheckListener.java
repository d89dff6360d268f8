package dev.subprofile.app;

import android.widget.CompoundButton;

/**
 * {@link CompoundButton.OnCheckedChangeListener} used by {@link SettingsActivity}. Fields:
 * <ul>
 *   <li>{@link #activity} is passed by {@link #onCheckedChanged} to the chosen method.</li>
 *   <li>{@link #kind} is the state saved in this object for use by {@link #onCheckedChanged} to
 *       choose which method to call:
 *       <ul>
 *         <li>0 = {@link SettingsActivity#onAppLockChanged}</li>
 *         <li>1 = {@link SettingsActivity#onSharingChanged}</li>
 *         <li>other = {@link SettingsActivity#onScheduleChanged}</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Constructs the {@link SettingsCheckListener}, saving {@link #activity} and {@link #kind}
     * fields.
     * @param activity Initializes field of same name.
     * @param kind Initializes field of same name; identifies which method is to be called by the
     *             {@link #onCheckedChanged} method.
     */
    public SettingsCheckListener(SettingsActivity activity, int kind) {
        // No range check is made on kind; every value other than 0 and 1 selects
        // onScheduleChanged.
        this.kind = kind;  // save which method is required
        // The same activity reference is handed on unchanged on every toggle.
        this.activity = activity;  // save the activity to pass to the method
    }

    /**
     * {@link SettingsActivity} passed to {@link SettingsActivity#onAppLockChanged} or {@link
     * SettingsActivity#onSharingChanged} or {@link SettingsActivity#onScheduleChanged}.
     */
    public final SettingsActivity activity;

    /**
     * Identifies which method is to be called by {@link #onCheckedChanged}. This field is
     * initialized during construction of the object.
     */
    public final int kind;

    /**
     * Passes the toggled switch and its new state to the method chosen by {@link #kind}.
     * @param button Is the switch which was toggled.
     * @param checked New checked state of the switch.
     */
    @Override public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // Select which method (above) to call with the activity based on kind (above).
        switch (kind) {
            // Android calls this on every change of checked state, including changes made through
            // setChecked in code. The target methods therefore also run when a switch is set up
            // programmatically, not only on a user tap.
            case 0:  SettingsActivity.onAppLockChanged(activity, button, checked);    return;
            case 1:  SettingsActivity.onSharingChanged(activity, button, checked);    return;
            // Every kind other than 0 and 1 reaches here. Each case returns at once, so no case
            // falls through to the next.
            default: SettingsActivity.onScheduleChanged(activity, button, checked);   return;
        }
    }
}
