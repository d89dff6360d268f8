/*
 * Binds a SettingsActivity to one of eight click actions chosen by kind, from finishing and update
 * checks to lock, schedule times, turning off and deletion.
 */
package dev.subprofile.app;

import android.view.View;

// SettingsActivity のクリックリスナ。
public final class SettingsClickListener implements View.OnClickListener {
    public final int kind;
    public final SettingsActivity activity;
    public SettingsClickListener(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0 -> SettingsActivity.finishClick(activity, v);
            case 1 -> SettingsActivity.checkUpdateClick(activity, v);
            case 2 -> SettingsActivity.openLockSettings(activity, v);
            case 3 -> SettingsActivity.lockNowClick(activity, v);
            case 4 -> SettingsActivity.pickFreezeTime(activity, v);
            case 5 -> SettingsActivity.pickThawTime(activity, v);
            case 6 -> SettingsActivity.turnOffClick(activity, v);
            // Any kind outside 0 to 6 asks for confirmation before deleting.
            default -> SettingsActivity.confirmDeleteClick(activity, v);
        }
    }
}
