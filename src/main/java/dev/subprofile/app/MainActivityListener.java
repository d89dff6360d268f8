/*
 * One object fills two roles. Its result callback picks one of three MainActivity handlers by
 * kind, while its menu callback ignores kind and always calls handleMenuItem.
 */
package dev.subprofile.app;

import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.Toolbar;

// MainActivity の結果コールバックとメニュー項目クリックを kind で振り分ける。
public final class MainActivityListener implements ActivityResultCallback<ActivityResult>, Toolbar.OnMenuItemClickListener {
    public final int kind;
    public final MainActivity activity;
    public MainActivityListener(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override
    public void onActivityResult(ActivityResult result) {
        switch (kind) {
            case 0 -> MainActivity.onOpResult(activity, result);
            case 1 -> MainActivity.onProvisionResult(activity, result);
            // Every kind other than 0 and 1 goes to onBindResult.
            default -> MainActivity.onBindResult(activity, result);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The boolean from handleMenuItem is returned unchanged and tells the toolbar whether the
        // click was consumed.
        return MainActivity.handleMenuItem(activity, item);
    }
}
