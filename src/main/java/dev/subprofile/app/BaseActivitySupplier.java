package dev.subprofile.app;

import kotlin.jvm.functions.Function0;

/**
 * {@link Function0} used by {@link MainActivity} and {@link SettingsActivity}. Fields:
 * <ul>
 *   <li>{@link #kind} is the state saved in this object for use by {@link #invoke} to choose which
 *       method to call with the activity:
 *       <ul>
 *         <li>0 = {@link MainActivity#createGroup}</li>
 *         <li>1 = {@link MainActivity#confirmCreateAction}</li>
 *         <li>2 = {@link MainActivity#resetConnectFailedAndRefresh}</li>
 *         <li>other = {@link SettingsActivity#createPrefs}</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public final class BaseActivitySupplier implements Function0<Object> {
    /**
     * Constructs the {@link BaseActivitySupplier}, saving {@link #activity} and {@link #kind}
     * fields.
     * @param activity Initializes field of same name.
     * @param kind Initializes field of same name; identifies which method is to be called by the
     *             {@link #invoke} method.
     */
    public BaseActivitySupplier(BaseActivity activity, int kind) {
        // Kind and activity are not checked against each other at construction.
        this.kind = kind;  // save which method is required
        this.activity = activity;  // save the activity to pass to the method
    }

    /**
     * Typed as BaseActivity, but each case casts it to a concrete subclass.
     */
    public final BaseActivity activity;
    /**
     * Identifies which method is to be called by {@link #invoke}. This field is initialized during
     * construction of the object.
     */
    public final int kind;

    /**
     * Calls the method chosen by {@link #kind} with {@link #activity}.
     * @return Value returned by the called method.
     */
    @Override public final Object invoke() {
        // Select which method to call based on kind (set by constructor).
        switch (kind) {
            // Kinds 0 to 2 require a MainActivity. Pairing one of them with a SettingsActivity
            // throws ClassCastException here, when a is called.
            case 0:  return MainActivity    .createGroup(          (MainActivity) activity);
            case 1:  return MainActivity    .confirmCreateAction(  (MainActivity) activity);
            case 2:  return MainActivity    .resetConnectFailedAndRefresh((MainActivity) activity);
            // Every kind other than 0, 1 and 2 requires a SettingsActivity.
            default: return SettingsActivity.createPrefs(          (SettingsActivity) activity);
        }
    }
}
