/*
 * Forwards a dialog click and its which index to one of three static handlers chosen by kind, and
 * payload must be the type that kind casts it to.
 */
package dev.subprofile.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload; // CloneActivity／ArrayList／RelinkActivity
    public DialogChoiceListener(int kind, Object payload) { this.kind = kind; this.payload = payload; }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0 -> CloneActivity.launchPlayStore((CloneActivity) payload, dialog, which);
            case 1 -> MainActivity.runActionChoice((ArrayList) payload, dialog, which);
            // Every kind other than 0 and 1 reads payload as a RelinkActivity.
            default -> RelinkActivity.onRelinkDeclined((RelinkActivity) payload, dialog, which);
        }
    }
}
