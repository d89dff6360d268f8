/*
 * Asks the user to confirm a relink signal from the sub room, and stores the secret from the
 * intent's X_SECRET extra only when the positive button is pressed. The negative button finishes
 * without storing anything, and a cancel is handed to RelinkCancelListener with this activity.
 */
package dev.subprofile.app;

import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The personal side's end of WorkSideActivity.onRelinkClick: takes the sub room's secret once the
 * user agrees, so MainActivity can connect again.
 */
public final class RelinkActivity extends BaseActivity {

    /**
     * Saves the secret before the toast and finish, so it is already stored when the user gets
     * back to MainActivity; a missing extra arrives here as null.
     */
    public static void onRelinkAccepted(RelinkActivity activity, String secret, DialogInterface dialog, int which) {
        Auth.setSecret(activity, secret);
        activity.toast("サブの部屋とつなぎ直しました");
        activity.finish();
    }

    public static void onRelinkDeclined(RelinkActivity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

    public static void onRelinkCanceled(RelinkActivity activity, DialogInterface dialog) {
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String secret = getIntent().getStringExtra(Actions.X_SECRET);
        new MaterialAlertDialogBuilder(this)
                .setTitle("サブの部屋とつなぎ直しますか？")
                .setMessage("カバン印のクローンくんから、つなぎ直しの合図が来ました。自分で押したときだけ「つなぎ直す」を選んでください。")
                .setPositiveButton("つなぎ直す", (d, w) -> onRelinkAccepted(this, secret, d, w))
                .setNegativeButton("やめる", (d, w) -> onRelinkDeclined(this, d, w))
                .setOnCancelListener(new RelinkCancelListener(this))
                .show();
    }
}
