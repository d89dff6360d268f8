/*
 * Robolectric tests for the clone flow, built on AppTest's fakes. CloneActivity's list and search
 * run on the personal side, and a clone request goes through the bridge into InstallActivity,
 * whose PackageInstaller session and statuses the tests drive by playing the installer. Other
 * tests cover restoring frozen or preinstalled apps without a session, the requests
 * InstallActivity refuses, uninstalling, the Play Store button and ShortcutActivity. Switching
 * workSide on or off decides which side a step runs as.
 */
package dev.subprofile.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInstaller;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Cloning, installing and removing inside the sub room, the Play Store, and shortcuts. */
public class CloneTest extends AppTest {
    private static final String MAPS = "com.example.maps";

    /**
     * Reads the label text of each row in display order, giving the list as the user sees it after
     * filtering.
     */
    private static List<String> labels(Activity clone) {
        ViewGroup rows = rows(clone, R.id.list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        return labels;
    }

    /**
     * Setting the text triggers filtering; idle lets any posted list update land before the next
     * check.
     */
    private static void search(Activity clone, String query) {
        ((EditText) clone.findViewById(R.id.search)).setText(query);
        idle();
    }

    /**
     * Writes size zero bytes to a temporary .apk; the contents are not a valid package, only a
     * file of known length for the session to receive.
     */
    private static File apk(String name, int size) throws Exception {
        File file = File.createTempFile(name, ".apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * Targets the request at InstallActivity, as the bridge would deliver it, and runs setup so
     * onCreate handles it.
     */
    private InstallActivity install(Intent request) {
        return Robolectric.buildActivity(InstallActivity.class, request.setClass(app, InstallActivity.class)).setup().get();
    }

    /**
     * Signing comes after every extra is set, because Auth.payload is built from the intent; a
     * null pkg or base puts a null extra, which tests use for missing values.
     */
    private Intent request(String op, String pkg, String base, boolean system) {
        Intent i = new Intent().putExtra(Actions.X_OP, op).putExtra(Actions.X_PKG, pkg)
                .putExtra(Actions.X_BASE, base).putExtra(Actions.X_SYSTEM, system);
        Auth.sign(app, i);
        return i;
    }

    /**
     * Four installed apps yield three rows: Calendar is already in the sub room through
     * ProfileLink, this app's own launcher entry is left out, and Maps's second launcher activity
     * adds no second row.
     */
    @Test
    public void cloneListShowsEachLaunchableAppOnceSortedAndSearchable() {
        ApplicationInfo maps = installApp(MAPS, "Maps", false);
        installApp("com.example.banana", "Banana", false);
        installApp("com.example.apple", "apple", false);
        ApplicationInfo cal = installApp("com.example.cal", "Calendar", false);
        ActivityInfo second = new ActivityInfo();
        second.packageName = MAPS;
        second.name = MAPS + ".Second";
        second.applicationInfo = maps;
        LauncherApps la = app.getSystemService(LauncherApps.class);
        shadowOf(la).addActivity(Process.myUserHandle(), launcherInfo(second, Process.myUserHandle()));
        ActivityInfo self = new ActivityInfo();
        self.packageName = app.getPackageName();
        self.name = MainActivity.class.getName();
        self.applicationInfo = app.getApplicationInfo();
        shadowOf(la).addActivity(Process.myUserHandle(), launcherInfo(self, Process.myUserHandle()));
        ProfileLink.INSTANCE.setApps(Arrays.asList(new AppEntry(cal.packageName, "Calendar", false, false)));

        Activity clone = Robolectric.buildActivity(CloneActivity.class).setup().get();
        // Sorted without regard to case: lowercase "apple" comes first, though plain character
        // order would put it after "Maps" and "Banana".
        assertEquals(Arrays.asList("apple", "Banana", "Maps"), labels(clone));
        assertEquals("複製", ((TextView) rows(clone, R.id.list).getChildAt(0).findViewById(R.id.state)).getText().toString());
        // The query is trimmed and matched without case, so the spaces and the upper-case "MAP"
        // still find Maps.
        search(clone, "  MAP ");
        assertEquals(Arrays.asList("Maps"), labels(clone));
        assertFalse(shown(clone, R.id.empty));
        search(clone, "zzz");
        assertTrue(labels(clone).isEmpty());
        // With no match, the empty view shows a message quoting the query.
        assertEquals("「zzz」に合うアプリは見つかりませんでした。", text(clone, R.id.empty));
        assertTrue(shown(clone, R.id.empty));
    }

    @Test
    public void cloningStreamsTheApksIntoOneSessionAndTheResultRemovesTheRow() throws Exception {
        File base = apk("base", 3000);
        File split = apk("split", 500);
        installApp(MAPS, "Maps", false);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(MAPS).applicationInfo.sourceDir = base.getPath();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(MAPS).applicationInfo.splitSourceDirs = new String[] {split.getPath()};
        addForwarder(Actions.BRIDGE);
        Auth.setSecret(app, Auth.newSecret());
        CloneActivity clone = Robolectric.buildActivity(CloneActivity.class).setup().get();
        // Maps is the only row; its click opens a confirm dialog, and the positive button sends
        // the request.
        rows(clone, R.id.list).getChildAt(0).performClick();
        idle();
        button(dialog(), BUTTON_POSITIVE);
        // The clone request goes out for a result carrying the base, the split paths and the
        // system flag; the same click sets AppLock.expectReturn.
        Intent sent = shadowOf(clone).getNextStartedActivityForResult().intent;
        assertEquals(Actions.OP_INSTALL, sent.getStringExtra(Actions.X_OP));
        assertEquals(base.getPath(), sent.getStringExtra(Actions.X_BASE));
        assertEquals(Arrays.asList(split.getPath()), Arrays.asList(sent.getStringArrayExtra(Actions.X_SPLITS)));
        assertFalse(sent.getBooleanExtra(Actions.X_SYSTEM, true));
        assertTrue(AppLock.expectReturn);

        // Plays the system: the request reaches BridgeActivity, which starts InstallActivity in
        // the sub room.
        bridge(sent);
        InstallActivity installing = install(shadowOf(app).getNextStartedActivity());
        // Waits until InstallActivity has committed a session and gives that session's status
        // receiver.
        IntentSender committed = newSessionReceiver();
        assertEquals(MAPS, installer().getAllSessions().get(0).getAppPackageName());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status starts the confirm intent it carries and leaves
        // InstallActivity open for the final status.
        status(committed, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(installing.isFinishing());
        // The success status is what finishes InstallActivity with RESULT_OK.
        status(committed, PackageInstaller.STATUS_SUCCESS, new Intent());
        assertTrue(installing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(installing).getResultCode());

        // Delivering RESULT_OK to CloneActivity shows the success toast, drops the Maps row and
        // marks the CLONE guide step done.
        shadowOf(clone).receiveResult(sent, Activity.RESULT_OK, null);
        assertEquals("サブの部屋に複製しました", toast());
        assertTrue(labels(clone).isEmpty());
        assertTrue(Guide.done(app, Guide.CLONE));
        // An empty query still shows no rows, now with the message that nothing is left to clone
        // instead of the no-match message.
        search(clone, "");
        assertTrue(labels(clone).isEmpty());
        assertEquals("複製できるアプリは、もうありません。", text(clone, R.id.empty));
    }

    @Test
    public void aFrozenOrPreinstalledAppIsRestoredWithoutCopying() {
        installApp(MAPS, "Maps", false);
        installApp("com.android.camera", "Camera", true);
        Auth.setSecret(app, Auth.newSecret());
        // As sub room owner, ProfileOps can hide Maps, which the install request then unhides
        // instead of copying.
        workSide(true);
        ProfileOps.INSTANCE.setFrozen(app, MAPS, true);
        InstallActivity thawed = install(request(Actions.OP_INSTALL, MAPS, "/missing.apk", false));
        waitUntil(thawed::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(thawed).getResultCode());
        assertFalse(ProfileOps.INSTANCE.isFrozen(app, MAPS));

        // With X_SYSTEM true, the preinstalled Camera is enabled through the device policy
        // manager, which the shadow records.
        InstallActivity enabled = install(request(Actions.OP_INSTALL, "com.android.camera", "/missing.apk", true));
        waitUntil(enabled::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(enabled).getResultCode());
        assertTrue(shadowOf(dpm).wasSystemAppEnabled("com.android.camera"));
        assertTrue(installer().getAllSessions().isEmpty());
    }

    /**
     * A refused request shows its message and the close button, hides progress, and leaves
     * RESULT_CANCELED.
     */
    private static void assertRefused(InstallActivity activity, String message) {
        assertEquals(message, text(activity, R.id.message));
        assertTrue(shown(activity, R.id.close));
        assertFalse(shown(activity, R.id.progress));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void installRefusesBadRequestsAndReportsFailures() throws Exception {
        installApp(MAPS, "Maps", false);
        Auth.setSecret(app, Auth.newSecret());
        workSide(true);
        Intent unsigned = new Intent().putExtra(Actions.X_OP, Actions.OP_INSTALL).putExtra(Actions.X_PKG, MAPS);
        assertRefused(install(unsigned), "この操作は受け付けられませんでした。");
        // Signed 61 000 ms in the past, this gets the same refusal as the unsigned intent.
        assertRefused(install(signedAgo(new Intent().putExtra(Actions.X_PKG, MAPS), 61_000)), "この操作は受け付けられませんでした。");
        // A signed request with a null package is refused before any file is touched.
        assertRefused(install(request(Actions.OP_INSTALL, null, null, false)), "アプリが指定されていません。");
        InstallActivity unreadable = install(request(Actions.OP_INSTALL, MAPS, "/no/such/base.apk", false));
        // The file is read off the main thread, so the test waits for the close button before
        // checking.
        waitUntil(() -> shown(unreadable, R.id.close));
        assertRefused(unreadable, "このアプリのファイルを読めませんでした。\nサブの部屋の中の Play ストアから入れてみてください。");
        click(unreadable, R.id.close);
        assertTrue(unreadable.isFinishing());
        // Once this app is no longer profile owner, even a correctly signed request is refused;
        // ownership is restored right after.
        workSide(false);
        assertRefused(install(request(Actions.OP_INSTALL, MAPS, null, false)), "この操作は受け付けられませんでした。");
        workSide(true);

        // A readable 10-byte file reaches a committed session, so the failures below come from the
        // installer's status.
        File base = apk("base", 10);
        InstallActivity aborted = install(request(Actions.OP_INSTALL, MAPS, base.getPath(), false));
        status(newSessionReceiver(), PackageInstaller.STATUS_FAILURE_ABORTED, new Intent());
        assertRefused(aborted, "キャンセルされました。\n「提供元の許可」をオンにした直後は、こうなることがあります。もう一度「複製」を押してください。");
        InstallActivity failed = install(request(Actions.OP_INSTALL, MAPS, base.getPath(), false));
        // The installer's status message is added on its own line after the failure text.
        status(newSessionReceiver(), PackageInstaller.STATUS_FAILURE_STORAGE,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        assertRefused(failed, "複製できませんでした。\nno space");
    }

    @Test
    public void removingUninstallsThroughPackageInstaller() throws Exception {
        installApp(MAPS, "Maps", false);
        Auth.setSecret(app, Auth.newSecret());
        workSide(true);
        InstallActivity removing = install(request(Actions.OP_UNINSTALL, MAPS, null, false));
        assertEquals("サブの部屋から消しています…", text(removing, R.id.message));
        IntentSender receiver = shadowOf(installer()).getLastUninstalledStatusReceiver(MAPS);
        // An aborted or failing status leaves the activity open in its refused state with the
        // close button.
        status(receiver, PackageInstaller.STATUS_FAILURE_ABORTED, new Intent());
        assertRefused(removing, "キャンセルしました。");
        status(receiver, PackageInstaller.STATUS_FAILURE, new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "blocked"));
        assertRefused(removing, "消せませんでした。\nblocked");
        status(receiver, PackageInstaller.STATUS_SUCCESS, new Intent());
        assertTrue(removing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(removing).getResultCode());
    }

    @Test
    public void playStoreButtonOpensTheSubRoomsStore() {
        CloneActivity clone = Robolectric.buildActivity(CloneActivity.class).setup().get();
        click(clone, R.id.playStore);
        button(dialog(), BUTTON_POSITIVE);
        assertEquals("サブの部屋につながっていません", toast());
        addForwarder(Actions.BRIDGE);
        Auth.setSecret(app, Auth.newSecret());
        click(clone, R.id.playStore);
        button(dialog(), BUTTON_POSITIVE);
        Intent store = shadowOf(clone).getNextStartedActivity();
        assertEquals(Actions.OP_LAUNCH, store.getStringExtra(Actions.X_OP));
        assertEquals("com.android.vending", store.getStringExtra(Actions.X_PKG));
        assertTrue(Auth.INSTANCE.verify(app, store));
        assertTrue(AppLock.expectReturn);
    }

    @Test
    public void shortcutLaunchesItsAppThroughTheBridgeAndAlwaysFinishes() {
        Intent pinned = new Intent(Actions.OPEN).setClass(app, ShortcutActivity.class).putExtra("pkg", MAPS);
        Activity noBridge = Robolectric.buildActivity(ShortcutActivity.class, pinned).setup().get();
        assertEquals("サブの部屋が見つかりませんでした", toast());
        assertTrue(noBridge.isFinishing());
        addForwarder(Actions.BRIDGE);
        Auth.setSecret(app, Auth.newSecret());
        Activity noPkg = Robolectric.buildActivity(ShortcutActivity.class, new Intent(Actions.OPEN)).setup().get();
        assertTrue(noPkg.isFinishing());
        // An OPEN intent without a pkg extra starts no activity at all.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        Activity opened = Robolectric.buildActivity(ShortcutActivity.class, pinned).setup().get();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(Actions.OP_LAUNCH, launch.getStringExtra(Actions.X_OP));
        assertEquals(MAPS, launch.getStringExtra(Actions.X_PKG));
        assertTrue(Auth.INSTANCE.verify(app, launch));
        assertTrue(opened.isFinishing());
    }
}
