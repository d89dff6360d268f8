/*
 * Passes a dialog's cancellation to RelinkActivity.onRelinkCanceled along with the owning
 * activity.
 */
package dev.subprofile.app;

import android.content.DialogInterface;

public final class RelinkCancelListener implements DialogInterface.OnCancelListener {
    public final RelinkActivity owner;
    public RelinkCancelListener(RelinkActivity owner) { this.owner = owner; }
    @Override
    public void onCancel(DialogInterface dialog) { RelinkActivity.onRelinkCanceled(owner, dialog); }
}
