/*
 * Sends a click on a CloneActivity view to one of two static handlers.
 */
package dev.subprofile.app;

import android.view.View;

// CloneActivity のクリックリスナ。
public final class CloneClickListener implements View.OnClickListener {
    public final int kind;
    public final CloneActivity activity;
    public CloneClickListener(CloneActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0 -> CloneActivity.closeActivity(activity, v);
            // Any kind other than 0 opens the Play Store dialog instead of closing.
            default -> CloneActivity.showPlayStoreDialog(activity, v);
        }
    }
}
