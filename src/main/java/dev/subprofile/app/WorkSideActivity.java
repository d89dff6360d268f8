/*
 * Shows the relink screen and runs profile setup on creation. A tap on the button sends the stored
 * secret to the forwarding activity that ProfileLink finds.
 */
package dev.subprofile.app;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

// 再リンクボタンを置く画面。押すと secret を用意して、ふつうの側の受け口へ渡す。
public final class WorkSideActivity extends AppCompatActivity {

    public static void onRelinkClick(WorkSideActivity activity, View view) {
        // A secret is made and stored only when none exists, so later taps send the same stored
        // value.
        String secret = Auth.secret(activity);
        if (secret == null) {
            secret = Auth.newSecret();
            Auth.setSecret(activity, secret);
        }
        ComponentName forwarder = ProfileLink.INSTANCE.forwarder(activity, Actions.RELINK);
        // When no forwarder is found, nothing is started and a long toast says so.
        if (forwarder == null) {
            Toast.makeText(activity, "ふつうの側のクローンくんが見つかりませんでした", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The explicit component limits delivery to the forwarder found above. A start failure
            // is told like a missing forwarder.
            activity.startActivity(new Intent(Actions.RELINK)
                    .setComponent(forwarder)
                    .putExtra("secret", secret));
        } catch (Throwable e) {
            Toast.makeText(activity, "ふつうの側のクローンくんが見つかりませんでした", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work);
        // Setup runs on every creation, before the relink button gets its listener.
        ProfileSetup.INSTANCE.ensure(this);

        findViewById(R.id.relink).setOnClickListener(v -> onRelinkClick(this, v));
    }
}
