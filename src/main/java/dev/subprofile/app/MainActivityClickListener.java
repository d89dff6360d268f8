/*
 * Binds one MainActivity to one of six click actions, covering the guide, lock settings, cloning,
 * and freezing or thawing all, and each click calls the matching static method with the view.
 */
package dev.subprofile.app;

import android.view.View;

// MainActivity のクリックリスナ（kind で振り分け）。
public final class MainActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public MainActivityClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0 -> MainActivity.openCloneFromGuide(activity, v);
            case 1 -> MainActivity.pickGuideApp(activity, v);
            case 2 -> MainActivity.openLockSettings(activity, v);
            case 3 -> MainActivity.openCloneActivity(activity, v);
            case 4 -> MainActivity.freezeAllClicked(activity, v);
            // Any kind outside 0 to 4 thaws all.
            default -> MainActivity.thawAllClicked(activity, v);
        }
    }
}
