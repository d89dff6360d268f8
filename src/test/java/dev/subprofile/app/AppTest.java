/*
 * Robolectric base class that lets one process act as both the personal side and the sub room,
 * with helpers that fake what the system would provide. Before each test it clears the static
 * state of Phone.Dpm, AppLock, ProfileLink and Updater, and workSide then turns this app's profile
 * ownership on or off. addWorkProfile, addForwarder and installApp set up users, cross-profile
 * forwarders and launchable apps. bridge and connectedMain drive the real MainActivity,
 * BridgeActivity and ProfileService through that setup, and the remaining helpers sign intents
 * with a past time, find installer sessions, report installer statuses and poll until a condition
 * holds.
 */
package dev.subprofile.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * One process plays both sides: this app is profile owner (the sub room) only while workSide(true).
 * Each test starts as a fresh process would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Dpm.class, Phone.Launcher.class, Phone.LauncherInfo.class})
public abstract class AppTest {
    // User 10, the same id addWorkProfile gives the managed profile, so activities added under
    // WORK belong to the sub room.
    static final UserHandle WORK = UserHandle.of(10);
    // The component addForwarder registers, standing for the forwarder that a cross-profile route
    // shows on this side.
    static final ComponentName FORWARDER = new ComponentName("android", "com.android.internal.app.IntentForwarderActivity");

    final Application app = RuntimeEnvironment.getApplication();
    // The AdminReceiver component that workSide makes or clears as profile owner.
    final ComponentName admin = new ComponentName(app, AdminReceiver.class);
    final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);

    @Before
    public void freshProcess() {
        Phone.Dpm.reset(); // Robolectric runs no @Resetter of a shadow given through @Config
        // Puts AppLock back into the state a new process starts in: started set to zero by
        // reflection, locked, and no return expected.
        ReflectionHelpers.setStaticField(AppLock.class, "started", 0);
        AppLock.locked = true;
        AppLock.expectReturn = false;
        // Drops any service binder and app list a previous test left in ProfileLink, and any
        // listener registered with Updater.
        ProfileLink.INSTANCE.setService(null);
        ProfileLink.INSTANCE.setApps(java.util.Collections.emptyList());
        Updater.INSTANCE.setListener(null);
    }

    // true sets the profile owner through the shadow's setter; false calls the shadow's
    // clearProfileOwner by reflection.
    void workSide(boolean on) {
        if (on) shadowOf(dpm).setProfileOwner(admin);
        else ReflectionHelpers.callInstanceMethod(org.robolectric.shadow.api.Shadow.extract(dpm), "clearProfileOwner",
                ReflectionHelpers.ClassParameter.from(ComponentName.class, admin));
    }

    /** The sub room exists: a managed profile in which this app can be launched. */
    void addWorkProfile() {
        // Adds user 10 as a managed profile of user 0, matching the WORK handle.
        shadowOf(app.getSystemService(UserManager.class)).addProfile(0, 10, "work", ShadowUserManager.FLAG_MANAGED_PROFILE);
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = app.getPackageName();
        ai.name = MainActivity.class.getName();
        ai.applicationInfo = app.getApplicationInfo();
        // Makes this app's MainActivity launchable under WORK, so LauncherApps reports this app in
        // the managed profile.
        shadowOf(app.getSystemService(LauncherApps.class)).addActivity(WORK, launcherInfo(ai, WORK));
    }

    LauncherActivityInfo launcherInfo(ActivityInfo ai, UserHandle user) {
        // Builds a LauncherActivityInfo through its non-public constructor by reflection, wrapping
        // the activity in a LauncherActivityInfoInternal for the given user.
        return ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, app),
                ReflectionHelpers.ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(ai, new IncrementalStatesInfo(false, 1f, 0), user)));
    }

    /** MODIFY_QUIET_MODE, which the phone grants only by a one-time grant from a computer, is missing. */
    void quietModeNotGranted() {
        // Takes the shadow's own mutable PackageInfo, so the edit below changes what the package
        // manager reports for this app.
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Blanks the MODIFY_QUIET_MODE entry so the permission no longer appears as requested; if
        // the manifest lacked it, indexOf would give -1 and the assignment would throw.
        self.requestedPermissions[java.util.Arrays.asList(self.requestedPermissions).indexOf(android.Manifest.permission.MODIFY_QUIET_MODE)] = "";
        // Without this the UserManager shadow does not check permissions, and the blanked entry
        // would change nothing.
        shadowOf(app.getSystemService(UserManager.class)).enforcePermissionChecks(true);
    }

    /** The system's forwarder for an action, as a cross-profile route makes it appear. */
    void addForwarder(String action) {
        // Adding FORWARDER again is skipped; each call adds one more filter to it, so one
        // forwarder can answer several actions.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(FORWARDER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(FORWARDER, new IntentFilter(action));
    }

    /** An installed app with a launcher activity, also listed by LauncherApps on this side. */
    ApplicationInfo installApp(String pkg, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // This path names no real file; tests that need readable APKs replace sourceDir
        // afterwards.
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // The MAIN/LAUNCHER filter is what a launcher-intent query, such as the one in
        // ProfileOps.list, matches.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = main.getClassName();
        ai.nonLocalizedLabel = label;
        ai.applicationInfo = info.applicationInfo;
        // Also registered with LauncherApps under this process's own user, for code that lists
        // apps through LauncherApps rather than the package manager.
        shadowOf(app.getSystemService(LauncherApps.class)).addActivity(android.os.Process.myUserHandle(), launcherInfo(ai, android.os.Process.myUserHandle()));
        return info.applicationInfo;
    }

    /** Plays the system: the forwarded intent reaches BridgeActivity in the sub room, which stays on. */
    BridgeActivity bridge(Intent sent) {
        // Switches to the sub room before ProfileService and BridgeActivity are created.
        workSide(true);
        Intent bind = new Intent(app, ProfileService.class);
        // Any bindService for this intent connects to ProfileService and gets the binder of a
        // real, created ProfileService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ProfileService.class),
                Robolectric.buildService(ProfileService.class, bind).create().get().onBind(bind));
        // The forwarded intent is retargeted at BridgeActivity, as the cross-profile route would
        // deliver it, and the activity is taken through setup.
        BridgeActivity b = Robolectric.buildActivity(BridgeActivity.class,
                new Intent(sent).setComponent(new ComponentName(app, BridgeActivity.class))).setup().get();
        // Runs the work queued on the main looper during setup before the caller inspects the
        // result.
        idle();
        return b;
    }

    /** A sub room holding the installed apps, and MainActivity connected to its service. */
    MainActivity connectedMain(int apps) {
        // The profile, forwarder and secret must exist before MainActivity is built, because its
        // setup is what sends the bridge intent read next.
        addWorkProfile();
        addForwarder(Actions.BRIDGE);
        Auth.setSecret(app, Auth.newSecret());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge request MainActivity started for a result during setup; if setup sent none,
        // reading intent throws.
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        BridgeActivity b = bridge(sent);
        workSide(true);
        // Hands BridgeActivity's result code and data back to MainActivity as the answer to that
        // same intent.
        shadowOf(main).receiveResult(sent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        // Done when the status line shows the usable state and the list has one row per expected
        // app.
        waitUntil(() -> text(main, R.id.statusTitle).equals("サブの部屋は使えます")
                && rows(main, R.id.list).getChildCount() == apps);
        // The cached list may already match; the fresh one, still on its way, would replace what a test sets.
        java.util.concurrent.Future<?> loaded = ((java.util.concurrent.ExecutorService) ReflectionHelpers.getField(main, "io")).submit(() -> { });
        waitUntil(loaded::isDone);
        idle();
        return main;
    }

    /** Signed as Auth signs, but the given time ago. */
    Intent signedAgo(Intent intent, long ms) {
        // The timestamp is moved back by ms and stored in X_TS before signing, so the signature
        // matches the old time; CloneTest uses 61 000 ms for a stale request.
        long then = System.currentTimeMillis() - ms;
        intent.putExtra(Actions.X_TS, then);
        // Calls Auth's payload and hmac by reflection, keyed by the secret Auth.secret returns, so
        // a secret must be set before this is called.
        String payload = ReflectionHelpers.callStaticMethod(Auth.class, "payload",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent),
                ReflectionHelpers.ClassParameter.from(long.class, then));
        return intent.putExtra(Actions.X_SIG, (String) ReflectionHelpers.callStaticMethod(Auth.class, "hmac",
                ReflectionHelpers.ClassParameter.from(String.class, Auth.secret(app)),
                ReflectionHelpers.ClassParameter.from(String.class, payload)));
    }

    PackageInstaller installer() {
        return app.getPackageManager().getPackageInstaller();
    }

    /** Plays the system: the installer reports a status to the sender the app gave it. */
    static void status(IntentSender sender, int status, Intent extras) throws Exception {
        // Adds EXTRA_STATUS to the given extras, which are changed in place, sends them to the
        // sender, and runs the main looper so the receiver's handling finishes before returning.
        sender.sendIntent(RuntimeEnvironment.getApplication(), 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        idle();
    }

    IntentSender sessionReceiver(int sessionId) {
        // Reads the shadow installer's private sessions map by reflection; an id not in it gives
        // null.
        Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(Shadow.extract(installer()), "sessions");
        // A session the app has created but not opened yet has no Session object.
        PackageInstaller.Session session = sessions.get(sessionId);
        return session == null ? null : ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver");
    }

    // Sessions already handed out in this test, so newSessionReceiver returns each committed
    // session only once and the next call waits for a later one.
    private final java.util.Set<Integer> seenSessions = new java.util.HashSet<>();

    /** Waits for the next committed session and gives its status receiver. */
    IntentSender newSessionReceiver() {
        // One-element array so the lambda can record the id it finds.
        int[] id = {-1};
        waitUntil(() -> {
            for (PackageInstaller.SessionInfo s : installer().getAllSessions()) {
                // A session counts once it is new to this test and has a status receiver; older
                // sessions in getAllSessions are passed over.
                if (!seenSessions.contains(s.getSessionId()) && sessionReceiver(s.getSessionId()) != null) {
                    id[0] = s.getSessionId();
                    return true;
                }
            }
            return false;
        });
        seenSessions.add(id[0]);
        return sessionReceiver(id[0]);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and the main thread run until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // Five-second deadline: each pass runs the main looper and checks, and once the deadline
        // is past the test fails with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep lets background threads, such as executor tasks, make progress
                // between checks; an interruption becomes a test failure.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void awaitToast(String expected) {
        // Polls because the toast may be posted from background work; a different toast text keeps
        // it waiting until the timeout.
        waitUntil(() -> expected.equals(toast()));
    }

    static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static CharSequence message(AlertDialog d) {
        return shadowOf(d).getMessage();
    }

    static void button(AlertDialog d, int which) {
        // Clicks the button for the given constant, such as BUTTON_POSITIVE, then runs the main
        // looper so the click's work completes.
        d.getButton(which).performClick();
        idle();
    }

    static void item(AlertDialog d, String label) {
        // Clicks the first item whose text equals the label exactly; with no match the test fails
        // and names the label.
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** The row views of a RecyclerView, in order. */
    static ViewGroup rows(Activity a, int id) {
        // The view with this id is a container whose first child holds the rows, so the returned
        // group's children are the row views.
        return (ViewGroup) ((ViewGroup) a.findViewById(id)).getChildAt(0);
    }
}
