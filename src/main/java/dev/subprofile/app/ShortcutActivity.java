/*
 * Reads a package name from the launching intent, asks ProfileLink for a "launch" bridge intent
 * that carries it, starts that intent, and then finishes in every case.
 */
package dev.subprofile.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import kotlin.Unit;

// ショートカットから起動され、extra の pkg をサブの部屋側へ橋渡しして開く。
public final class ShortcutActivity extends Activity {

    /**
     * Returns Unit so it fits as a Kotlin Function1 body that adds the extra to the bridged
     * intent.
     */
    public static Unit putPackageExtra(String pkg, Intent i) { i.putExtra("pkg", pkg); return Unit.INSTANCE; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pkg = getIntent().getStringExtra("pkg");
        // A missing pkg skips the lookup and leads to the same not-found toast as a failed bridge.
        Intent intent = pkg == null ? null
                : ProfileLink.INSTANCE.bridgeIntent(this, "launch", i -> putPackageExtra(pkg, i));
        if (intent == null) {
            Toast.makeText(this, "サブの部屋が見つかりませんでした", Toast.LENGTH_SHORT).show();
        } else {
            // A failed start is dropped without any message.
            try { startActivity(intent); } catch (Throwable ignored) {}
        }
        finish();
    }
}
