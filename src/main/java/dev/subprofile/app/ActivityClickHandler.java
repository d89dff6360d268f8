/*
 * Routes a view click to a static handler on InstallActivity, LockActivity or WorkSideActivity,
 * passing the held activity and the clicked view.
 */
package dev.subprofile.app;

import android.app.Activity;
import android.view.View;

// Activity のクリックリスナ（kind で振り分け）。
public final class ActivityClickHandler implements View.OnClickListener {
    public final int kind;
    public final Activity activity;
    public ActivityClickHandler(Activity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override
    public void onClick(View v) {
        // The held activity must match the cast for kind, or the click throws ClassCastException;
        // every kind other than 0 and 1 reaches WorkSideActivity.
        switch (kind) {
            case 0 -> InstallActivity.onCloseClick((InstallActivity) activity, v);
            case 1 -> LockActivity.onLockClick((LockActivity) activity, v);
            default -> WorkSideActivity.onRelinkClick((WorkSideActivity) activity, v);
        }
    }
}
