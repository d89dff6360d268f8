package dev.subprofile.app;

import kotlin.jvm.functions.Function0;

/**
 * {@link Function0} used by {@link MainActivity}. Fields:
 * <ul>
 *   <li>{@link #activity} and {@link #entry} are passed by {@link #invoke} to the chosen
 *       method.</li>
 *   <li>{@link #kind} is the state saved in this object for use by {@link #invoke} to choose which
 *       method to call:
 *       <ul>
 *         <li>0 = {@link MainActivity#openAppAction}</li>
 *         <li>1 = {@link MainActivity#toggleFrozenAction}</li>
 *         <li>2 = {@link MainActivity#thawForTenMinutesAction}</li>
 *         <li>3 = {@link MainActivity#pinShortcutAction}</li>
 *         <li>other = {@link MainActivity#confirmRemoveAction}</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public final class EntrySupplier implements Function0<Object> {
    /**
     * Constructs the {@link EntrySupplier}, saving {@link #activity} and {@link #entry} and {@link
     * #kind} fields.
     * @param activity Initializes {@link #activity} field.
     * @param entry Initializes {@link #entry} field.
     * @param kind Saved in {@link #kind} field: identifies which method is to be called by {@link
     *             #invoke}.
     */
    public EntrySupplier(MainActivity activity, AppEntry entry, int kind) {
        // Kinds 0 to 3 each pick one action; every other value, negative ones included, selects
        // confirmRemoveAction.
        this.kind = kind;  // save which method is required
        this.activity = activity;  // save the activity to pass to the method
        // Stored as given. Every call to a uses this same entry, so a supplier built for one app
        // always acts on that app.
        this.entry = entry;  // save the app entry to pass to the method
    }

    /**
     * {@link AppEntry} passed to the method chosen by {@link #kind}.
     */
    public final AppEntry entry;

    /**
     * {@link MainActivity} passed to the method chosen by {@link #kind}.
     */
    public final MainActivity activity;

    /**
     * Identifies which method is to be called by {@link #invoke}. This field is initialized during
     * construction of the object.
     */
    public final int kind;

    /**
     * Whatever the chosen action returns is handed back unchanged.
     */
    @Override public final Object invoke() {
        // Select which method to call based on kind field (set by constructor).
        switch (kind) {
            case 0:  return MainActivity.openAppAction(           activity, entry);
            case 1:  return MainActivity.toggleFrozenAction(      activity, entry);
            case 2:  return MainActivity.thawForTenMinutesAction( activity, entry);
            case 3:  return MainActivity.pinShortcutAction(       activity, entry);
            // This default is the remove confirmation, so an unexpected kind leads to the remove
            // dialog rather than to no action.
            default: return MainActivity.confirmRemoveAction(     activity, entry);
        }
    }
}
