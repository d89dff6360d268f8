/*
 * Base for the app's screens. It offers a one-button info dialog and a short toast. On every start
 * it sends the user to LockActivity when the lock is enabled and currently locked, and this
 * instance is not profile owner.
 */
package dev.subprofile.app;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class BaseActivity extends AppCompatActivity {
    public final void info(String title, String message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("\u308f\u304b\u3063\u305f", null);
        builder.show();
    }

    public final void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (AppLock.enabled(this) && AppLock.locked && !ProfileSetup.INSTANCE.isProfileOwner(this)) {
            startActivity(new Intent(this, LockActivity.class));
        }
    }
}
