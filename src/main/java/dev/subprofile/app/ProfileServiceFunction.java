package dev.subprofile.app;

import kotlin.jvm.functions.Function1;

/**
 * {@link Function1} used by {@link SettingsActivity}. Fields:
 * <ul>
 *   <li>{@link #hours}, {@link #minutes} and {@link #enable} are passed, together with the
 *       {@link IProfileService} given to {@link #invoke}, to
 *       {@link SettingsActivity#scheduleCall}.</li>
 * </ul>
 */
public final class ProfileServiceFunction implements Function1<Object, Object> {
    /**
     * Constructs the {@link ProfileServiceFunction}, saving {@link #hours} and {@link #minutes} and
     * {@link #enable} fields.
     * @param hours Initializes field of same name.
     * @param minutes Initializes field of same name.
     * @param enable Initializes field of same name.
     */
    public ProfileServiceFunction(int hours, int minutes, boolean enable) {
        // The constructor takes hours, minutes, enable, but scheduleCall receives enable first.
        // Keep the two orders in mind when editing either side.
        this.enable = enable;  // Save enable to pass on to scheduleCall
        // Hours and minutes are stored without any range check. Both are int, so swapping them at
        // the call site compiles silently.
        this.hours = hours;  // Save hours to pass on to scheduleCall
        this.minutes = minutes;  // Save minutes to pass on to scheduleCall
    }

    public final int hours;
    public final int minutes;
    public final boolean enable;

    /**
     * Calls {@link SettingsActivity#scheduleCall} with the saved fields and the given service.
     * @return Result of {@link SettingsActivity#scheduleCall}.
     */
    @Override public final Object invoke(Object iService) {
        // A null argument passes the cast and reaches scheduleCall as null.
        return SettingsActivity.scheduleCall(enable, hours, minutes, (IProfileService) iService);
    }
}
