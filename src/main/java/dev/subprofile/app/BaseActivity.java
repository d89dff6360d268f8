package dev.subprofile.app;

import android.content.Intent;
import android.widget.Toast;

import f.n_2;

public class BaseActivity extends n_2 {
    public final void info(String title, String message) {
        i1.b_2 builder = new i1.b_2(this);
        f.g params = (f.g) builder.b;
        params.d = title;
        params.f = message;
        builder.f("\u308f\u304b\u3063\u305f", null);
        builder.d();
    }

    public final void toast(String message) {
        Toast.makeText(this, message, 0).show();
    }

    @Override
    public void onStart() {
        // super.onStart() runs first, which lets AppLock count this activity before the check.
        super.onStart();
        AppLock lock = AppLock.INSTANCE;
        // Every subclass shows the lock screen while locked, unless ProfileSetup reports this app
        // as profile owner.
        if (lock.enabled(this) && lock.getLocked() && !ProfileSetup.INSTANCE.isProfileOwner(this)) {
            startActivity(new Intent(this, LockActivity.class));
        }
    }
}
