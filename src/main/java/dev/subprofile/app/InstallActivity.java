/*
 * Runs one install or uninstall request inside the profile and shows its progress and outcome in a
 * small dialog. onCreate checks profile ownership and the request's authentication, then stores a
 * static listener. It either calls the platform uninstaller or starts a background thread that
 * runs install. Status broadcasts come back through InstallResultReceiver into that listener,
 * which moves to the UI thread and calls onStatus. done and fail end the request with a result
 * code, and onDestroy clears the listener.
 */
package dev.subprofile.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles one install or uninstall request inside the profile. A frozen
 * package is unfrozen, a system package is re-enabled when possible, and
 * otherwise the given APK files are streamed into a PackageInstaller
 * session created by this process.
 */
public final class InstallActivity extends Activity {

    /**
     * Receives the session status broadcasts forwarded by
     * [InstallResultReceiver] while a request is in progress.
     */
    private static Function1<Intent, Unit> listener;
    /**
     * Gives other classes access to the static listener; InstallResultReceiver reads it through
     * getListener.
     */
    public static final Companion Companion = new Companion();

    private TextView message;
    private ProgressBar progress;
    private Button close;
    /**
     * Set once in onCreate and read later by onStatus to choose the uninstall or install wording
     * for a status that arrives asynchronously.
     */
    private boolean uninstall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);
        // Touches outside the dialog must not dismiss it mid-operation.
        setFinishOnTouchOutside(false);
        message = findViewById(R.id.message);
        progress = findViewById(R.id.progress);
        close = findViewById(R.id.close);
        close.setOnClickListener(v -> finish());
        // Both checks run before any extra is read, so a rejected request never reaches the
        // installer; fail leaves the dialog open with only the close button.
        if (!ProfileSetup.INSTANCE.isProfileOwner(this) || !Auth.INSTANCE.verify(this, getIntent())) {
            fail("この操作は受け付けられませんでした。");
            return;
        }
        String pkg = getIntent().getStringExtra("pkg");
        if (pkg == null) {
            fail("アプリが指定されていません。");
            return;
        }
        // Any other op value, including a missing one, is treated as an install.
        uninstall = "uninstall".equals(getIntent().getStringExtra("op"));
        // Assigned before uninstall or commit is called, so the status broadcast has a target;
        // runOnUiThread is needed because install reports from a worker thread and onStatus
        // touches views.
        listener = result -> {
            runOnUiThread(() -> onStatus(result));
            return Unit.INSTANCE;
        };
        if (uninstall) {
            message.setText("サブの部屋から消しています…");
            try {
                // Uninstall passes 1 as the PendingIntent request code, while installs pass the
                // session id, so the two kinds of request get different PendingIntents.
                getPackageManager().getPackageInstaller().uninstall(pkg, statusIntent(1).getIntentSender());
            } catch (Throwable e) {
                String error = e.getMessage();
                fail("消せませんでした。\n" + (error == null ? "" : error));
            }
            return;
        }
        message.setText("サブの部屋に複製しています…\n大きいアプリは少し時間がかかります。");
        String base = getIntent().getStringExtra("base");
        String[] splits = getIntent().getStringArrayExtra("splits");
        // A missing splits extra means a single-APK install from base alone.
        String[] splitPaths = splits == null ? new String[0] : splits;
        boolean system = getIntent().getBooleanExtra("system", false);
        // Checking, reading and streaming the files blocks, so install runs off the UI thread and
        // posts every result back with runOnUiThread.
        new Thread(() -> install(pkg, base, splitPaths, system)).start();
    }

    /**
     * Unfreezing or re-enabling keeps the app's data; only when neither
     * applies are the APK files copied into a new install session.
     */
    private void install(String pkg, String base, String[] splitPaths, boolean system) {
        DevicePolicyManager dpm = getSystemService(DevicePolicyManager.class);
        ComponentName admin = AdminReceiver.Companion.component(this);
        try {
            ProfileOps ops = ProfileOps.INSTANCE;
            // A frozen package is unfrozen and reported done without copying anything, which keeps
            // its data.
            if (ops.isFrozen(this, pkg)) {
                ops.setFrozen(this, pkg, false);
                runOnUiThread(this::done);
                return;
            }
            // enableSystemApp throws when the package cannot be enabled this way; the request then
            // falls through to copying the APK files.
            if (system) {
                boolean enabled;
                try {
                    dpm.enableSystemApp(admin, pkg);
                    enabled = true;
                } catch (Throwable e) {
                    enabled = false;
                }
                if (enabled) {
                    runOnUiThread(this::done);
                    return;
                }
            }
            // Base APK first, then the splits, each read from the path handed over.
            List<String> names = new ArrayList<>();
            if (base != null) {
                names.add(base);
            }
            names.addAll(Arrays.asList(splitPaths));
            List<File> paths = new ArrayList<>(names.size());
            for (String name : names) {
                paths.add(new File(name));
            }
            boolean unreadable = false;
            for (File path : paths) {
                if (!path.canRead()) {
                    unreadable = true;
                    break;
                }
            }
            // For example, with base null and no splits the list is empty, so the request fails
            // here without creating a session.
            if (paths.isEmpty() || unreadable) {
                runOnUiThread(() -> fail("このアプリのファイルを読めませんでした。\nサブの部屋の中の Play ストアから入れてみてください。"));
                return;
            }
            PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(pkg);
            // The sizes are summed, so a 40 MB base plus two 5 MB splits declares 50 MB for the
            // session.
            long totalSize = 0L;
            for (File path : paths) {
                totalSize += path.length();
            }
            params.setSize(totalSize);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ContentBuilders.requireUserAction(params);
            }
            int sessionId = packageInstaller.createSession(params);
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                for (int index = 0; index < paths.size(); index++) {
                    File file = paths.get(index);
                    // Each file gets its own entry, part0.apk, part1.apk and so on; part0 is the
                    // base whenever one was given, and the declared length is the file's current
                    // size.
                    try (OutputStream output = session.openWrite("part" + index + ".apk", 0L, file.length())) {
                        try (FileInputStream input = new FileInputStream(file)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = input.read(buffer)) >= 0) {
                                output.write(buffer, 0, read);
                            }
                        }
                        // fsync is called before the stream closes, so the staged bytes are
                        // written out before commit.
                        session.fsync(output);
                    }
                }
                // commit returns at once; the outcome arrives later as a broadcast through
                // statusIntent to the listener.
                session.commit(statusIntent(sessionId).getIntentSender());
            } catch (Exception e) {
                // A failed copy or commit abandons the session, so its staged files don't stay.
                packageInstaller.abandonSession(sessionId);
                // Rethrowing lets the outer catch show the error once the session has been
                // abandoned.
                throw e;
            }
        } catch (Exception e) {
            // A null exception message falls back to the exception's class name, so the dialog
            // always shows some detail.
            String error = e.getMessage();
            runOnUiThread(() -> fail("複製できませんでした。\n"
                    + (error == null ? e.getClass().getSimpleName() : error)));
        }
    }

    private void onStatus(Intent result) {
        // A missing status counts as a failure and lands in the default branch.
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                // Show the platform's confirmation screen.
                @SuppressWarnings("deprecation")
                Intent confirm = result.getParcelableExtra(Intent.EXTRA_INTENT);
                // If no confirmation intent is present, nothing changes and the dialog stays in
                // progress.
                if (confirm != null) {
                    try {
                        startActivity(confirm);
                    } catch (Throwable e) {
                        fail(uninstall ? "消せませんでした。" : "複製できませんでした。");
                    }
                }
                break;
            }
            case PackageInstaller.STATUS_SUCCESS:
                done();
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                // An aborted install gets a hint to press the button again, because aborts can
                // follow right after the install-source permission is granted.
                fail(uninstall ? "キャンセルしました。" : "キャンセルされました。\n「提供元の許可」をオンにした直後は、こうなることがあります。もう一度「複製」を押してください。");
                break;
            default: {
                String verb = uninstall ? "消せませんでした。" : "複製できませんでした。";
                String statusMessage = result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                fail(verb + "\n" + (statusMessage == null ? "" : statusMessage));
                break;
            }
        }
    }

    private void done() {
        // Success closes the screen immediately, whereas fail keeps it open for the user to read.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Only the close button finishes the activity after a failure; the progress bar is hidden so
     * the request no longer looks pending.
     */
    private void fail(String text) {
        setResult(RESULT_CANCELED);
        message.setText(text);
        progress.setVisibility(View.GONE);
        close.setVisibility(View.VISIBLE);
    }

    /**
     * The request code keeps PendingIntents for different sessions apart, and FLAG_UPDATE_CURRENT
     * makes a reused code replace the extras of the existing intent.
     */
    private PendingIntent statusIntent(int sessionId) {
        return PendingIntent.getBroadcast(
                this, sessionId,
                new Intent(this, InstallResultReceiver.class),
                // mutable: the platform fills EXTRA_INTENT (the confirm
                // dialog) into the completion intent
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onDestroy() {
        // After this point InstallResultReceiver finds no listener and drops late broadcasts,
        // instead of calling into a destroyed activity.
        listener = null;
        super.onDestroy();
    }

    public static final class Companion {
        private Companion() {
        }

        public Function1<Intent, Unit> getListener() {
            return InstallActivity.listener;
        }

        public void setListener(Function1<Intent, Unit> listener) {
            InstallActivity.listener = listener;
        }
    }
}
