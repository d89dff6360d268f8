/*
 * Routes a view click by kind to a static handler on CloneActivity or MainActivity, passing the
 * held activity, a payload whose type depends on kind, and the clicked view.
 */
package dev.subprofile.app;

import android.content.pm.LauncherActivityInfo;
import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final BaseActivity activity;
    public final Object payload;
    public ActivityClickListener(BaseActivity activity, Object payload, int kind) { this.kind = kind; this.activity = activity; this.payload = payload; }
    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0 -> CloneActivity.PickAdapter.onItemClick((CloneActivity) activity, (LauncherActivityInfo) payload, v);
            case 1 -> MainActivity.AppAdapter.showActionsOnClick((MainActivity) activity, (AppEntry) payload, v);
            // Every kind other than 0 and 1 lands here, so payload must then be a View; a
            // mismatched payload or activity throws ClassCastException on click.
            default -> MainActivity.closeGuide((MainActivity) activity, (View) payload, v);
        }
    }
}
