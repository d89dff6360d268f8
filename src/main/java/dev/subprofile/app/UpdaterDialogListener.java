package dev.subprofile.app;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * DialogInterface.OnClickListener used by {@link Updater}. Fields:
 * <ul>
 *   <li>{@link #activity} and {@link #url} are passed by {@link #onClick} to the chosen
 *       method.</li>
 *   <li>{@link #kind} is the state saved in this object for use by {@link #onClick} to
 *       choose which method to call:
 *       <ul>
 *         <li>0 = {@link Updater#openPageFromUpdateDialog}</li>
 *         <li>1 = {@link Updater#openPageFromUpdateNeutral}</li>
 *         <li>other = {@link Updater#openPageFromOfferDialog}</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public final class UpdaterDialogListener implements DialogInterface.OnClickListener {
    /**
     * Constructs the {@link UpdaterDialogListener}, saving {@link #activity}, {@link #url} and
     * {@link #kind} fields.
     * @param activity Initializes field of same name.
     * @param url Initializes field of same name.
     * @param kind Initializes field of same name; identifies which method is to be called by the
     *             {@link #onClick} method.
     */
   public UpdaterDialogListener(Activity activity, String url, int kind) {
        // Any value other than 0 or 1 selects openPageFromOfferDialog.
        this.kind = kind;  // save which method is required
        this.activity = activity;  // save the activity to pass to the method
        // Stored as given, null included; each target method receives the same text.
        this.url = url;
    }

    /**
     * {@link Activity} passed to the method chosen by {@link #kind}.
     */
    public final Activity activity;

    /**
     * Text passed to the method chosen by {@link #kind}.
     */
    public final String url;

    /**
     * Identifies which method is to be called by {@link #onClick}. This field is initialized during
     * construction of the object.
     */
    public final int kind;

    /**
     * The dialog and the clicked button or item value are forwarded untouched, so the target
     * method decides what each button does.
     */
    @Override public final void onClick(DialogInterface dialogInterface, int ordinal) {
        // Call the method corresponding to the "kind" requested in the constructor call.
        switch (kind) {
        case  0: Updater.openPageFromUpdateDialog(  activity, url, dialogInterface, ordinal);  break;
        case  1: Updater.openPageFromUpdateNeutral( activity, url, dialogInterface, ordinal);  break;
        // This is the last case, so the missing break has no effect.
        default: Updater.openPageFromOfferDialog(   activity, url, dialogInterface, ordinal);
        }
    }
}
