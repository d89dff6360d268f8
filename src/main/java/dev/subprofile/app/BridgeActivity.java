/*
 * Carries out signed requests inside the profile. It acts only when this app is profile owner and
 * Auth.verify accepts the intent, and then dispatches on the op extra. bind returns a service
 * binder, set_lock opens the system new-password screen, launch opens an app, and install or
 * uninstall hand off to InstallActivity. Rejected requests finish with RESULT_CANCELED.
 */
package dev.subprofile.app;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

public final class BridgeActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ProfileSetup.INSTANCE.isProfileOwner(this)) {
            if (Auth.INSTANCE.verify(this, getIntent())) {
                String op = getIntent().getStringExtra(Actions.X_OP);
                if (op != null) {
                    switch (op) {
                        // bind returns without finishing, so the activity stays open until the
                        // service connects or binding fails.
                        case Actions.OP_BIND: bind(); return;
                        case Actions.OP_SET_LOCK:
                            try {
                                startActivity(new Intent("android.app.action.SET_NEW_PASSWORD"));
                            } catch (Throwable th) {
                            }
                            finish();
                            return;
                        case Actions.OP_LAUNCH: {
                            launch(getIntent().getStringExtra(Actions.X_PKG));
                            finish();
                            return;
                        }
                        case Actions.OP_INSTALL:
                        case Actions.OP_UNINSTALL: {
                            // All extras are copied; FLAG_ACTIVITY_FORWARD_RESULT makes
                            // InstallActivity's result go to whoever started this bridge.
                            startActivity(new Intent(this, InstallActivity.class)
                                .putExtras(getIntent())
                                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                            finish();
                            return;
                        }
                        default:
                            finish();
                            return;
                    }
                }
                // A verified intent with no op finishes without setting a result, which an
                // Activity reports as RESULT_CANCELED.
                finish();
                return;
            }
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    private void bind() {
        // The application context holds the binding, so the binding is not tied to this activity,
        // which finishes as soon as the binder arrives.
        Context ctx = getApplicationContext();
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {}

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Bundle bundle = new Bundle();
                // An IBinder cannot go straight into an Intent extra, so it is wrapped in a Bundle
                // under the key b.
                bundle.putBinder("b", binder);
                setResult(RESULT_OK, new Intent().putExtra(Actions.X_BINDER, bundle));
                finish();
            }
        };
        try {
            // The service is started in the foreground before binding; if that throws, binding is
            // still attempted.
            ctx.startForegroundService(new Intent(ctx, ProfileService.class));
        } catch (Throwable th) {
        }
        if (!ctx.bindService(new Intent(ctx, ProfileService.class), conn, Context.BIND_AUTO_CREATE)) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void launch(String pkg) {
        if (pkg == null) return;
        ProfileOps ops = ProfileOps.INSTANCE;
        if (ops.isFrozen(this, pkg)) ops.setFrozen(this, pkg, false);
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
        // With no launch intent, it tries enableSystemApp for the package, ignoring errors, and
        // looks again.
        if (launchIntent == null) {
            try {
                getSystemService(DevicePolicyManager.class).enableSystemApp(AdminReceiver.Companion.component(this), pkg);
            } catch (Throwable th) {
            }
            launchIntent = pm.getLaunchIntentForPackage(pkg);
        }
        if (launchIntent == null) {
            Toast.makeText(this, "\u3053\u306e\u30a2\u30d7\u30ea\u306f\u958b\u3051\u307e\u305b\u3093\u3067\u3057\u305f", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // NEW_TASK opens the app in its own task rather than in this finishing bridge's task.
            startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable th) {
        }
    }
}
