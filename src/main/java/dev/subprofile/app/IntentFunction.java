package dev.subprofile.app;

import android.content.Intent;

import kotlin.jvm.functions.Function1;

/**
 * {@link Function1} used by {@link MainActivity}. Fields:
 * <ul>
 *   <li>{@link #entry} is passed by {@link #invoke} to the chosen method.</li>
 *   <li>{@link #kind} is the state saved in this object for use by {@link #invoke} to choose which
 *       method to call:
 *       <ul>
 *         <li>0 = {@link MainActivity#addPkgExtraToLaunch}</li>
 *         <li>other = {@link MainActivity#addPkgExtraToUninstall}</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public final class IntentFunction implements Function1<Object, Object> {
    /**
     * Constructs the {@link IntentFunction}, saving {@link #entry} and {@link #kind}
     * fields.
     * @param entry Initializes field of same name.
     * @param kind Initializes field of same name: identifies which method is to be called by {@link
     *            #invoke}
     */
    public IntentFunction(AppEntry entry, int kind) {
        // The only test on kind is against 0; any other value adds the extra for uninstall.
        this.kind = kind;  // save which method is required
        // The same entry is used on every call to g.
        this.entry = entry;
    }

    /**
     * {@link AppEntry} passed, together with the {@link Intent} given to {@link #invoke}, to the chosen
     * method.
     */
    public final AppEntry entry;

    /**
     * Identifies which method is to be called by {@link #invoke}. This field is initialized during
     * construction of the object.
     */
    public final int kind;

    /**
     * The argument is named uninstallIntent, but when kind is 0 it is passed to
     * addPkgExtraToLaunch. Whatever the chosen method returns is passed back unchanged.
     */
    @Override  final public Object invoke(Object uninstallIntent) {
        // The test is kind != 0, so the first branch is the non-zero case.
        if (kind != 0)
            return MainActivity.addPkgExtraToUninstall( entry, (Intent) uninstallIntent);
        else
            return MainActivity.addPkgExtraToLaunch(    entry, (Intent) uninstallIntent);
    }
}
