package dev.subprofile.app;

import android.view.MenuItem;

import b.a_2;
import b.b_2;
import k.b3;

// MainActivity の結果コールバックとメニュー項目クリックを kind で振り分ける。
public final class MainActivityListener implements b_2, b3 {
    /**
     * kind selects the result handler: 0 for op results, 1 for provisioning, any other value for
     * bind.
     */
    public final int kind;
    public final MainActivity activity;
    public MainActivityListener(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override
    public void a(Object result) {
        switch (kind) {
            // The result must be an a_2, or the cast throws.
            case 0 -> MainActivity.onOpResult(activity, (a_2) result);
            case 1 -> MainActivity.onProvisionResult(activity, (a_2) result);
            default -> MainActivity.onBindResult(activity, (a_2) result);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Menu clicks ignore kind.
        return MainActivity.handleMenuItem(activity, item);
    }
}
