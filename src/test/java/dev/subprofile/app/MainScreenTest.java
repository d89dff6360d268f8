/*
 * Robolectric tests that drive MainActivity as a user would. Each test sets up the phone through
 * AppTest's helpers and Phone's switches, then starts the screen. It taps the status card, list
 * rows, group chips, guide card or toolbar menu, and checks the resulting texts, dialogs, started
 * intents, toasts, alarms and stored preferences. Most tests begin from connected(), which
 * installs two apps, freezes one while workSide(true) is in force, and builds a linked screen with
 * two rows. Where the screen updates later than the tap, the tests advance the main looper or poll
 * with waitUntil and awaitToast.
 */
package dev.subprofile.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.UserManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUserManager;

/** What a user does from the main screen. */
public class MainScreenTest extends AppTest {
    /**
     * Package names reused across tests and compared with intent extras, shortcut ids, group
     * members and ProfileOps' frozen state.
     */
    private static final String MAPS = "com.example.maps";
    private static final String CAMERA = "com.android.camera";

    /** Connected, with Camera (pre-installed, usable) in row 0 and Maps (cloned, frozen) in row 1. */
    private MainActivity connected() {
        // Maps is installed first yet ends up in row 1, so install order does not decide row
        // order; the third argument marks Camera as pre-installed.
        installApp(MAPS, "Maps", false);
        installApp(CAMERA, "Camera", true);
        // The freeze is bracketed by workSide(true) and workSide(false), so the flag is back to
        // false before the main screen is built.
        workSide(true);
        ProfileOps.INSTANCE.setFrozen(app, MAPS, true);
        workSide(false);
        // The argument matches the number of installed apps; the card below reports these two apps
        // with one frozen.
        return connectedMain(2);
    }

    /**
     * Rows are the children of R.id.list in display order, so i is the on-screen position.
     */
    private static View row(MainActivity main, int i) {
        return rows(main, R.id.list).getChildAt(i);
    }

    private static String state(MainActivity main, int i) {
        return ((TextView) row(main, i).findViewById(R.id.state)).getText().toString();
    }

    /** The row shows the icon fetched from the sub room, no longer the placeholder. */
    private static boolean iconLoaded(MainActivity main, int i) {
        // A bitmap drawable reports no resource id, so anything not created from the placeholder
        // resource counts as loaded; icons arrive after the rows, which is why callers poll this.
        return shadowOf(((ImageView) row(main, i).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId() != R.drawable.icon_placeholder;
    }

    private static AlertDialog actions(MainActivity main, int i) {
        // Tapping a row opens its action list; idle() lets the queued work run so dialog() returns
        // that list.
        row(main, i).performClick();
        idle();
        return dialog();
    }

    /**
     * A null button means the status button must be hidden; otherwise it must be shown with
     * exactly that label.
     */
    private static void assertCard(Activity main, String title, String button) {
        assertEquals(title, text(main, R.id.statusTitle));
        assertEquals(button != null, shown(main, R.id.statusBtn));
        if (button != null) assertEquals(button, text(main, R.id.statusBtn));
    }

    private static MainActivity start() {
        // Each call builds a fresh activity through setup(), so it reads whatever phone state the
        // test set just before.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private AlarmManager alarms() {
        return app.getSystemService(AlarmManager.class);
    }

    @Test
    public void withoutSubRoomTheCardSaysWhetherOneCanBeMade() {
        // Each start() rereads the phone: first with no managed-user support, then with support
        // but provisioning not allowed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, false);
        assertCard(start(), "このスマホでは使えません", null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        assertCard(start(), "このスマホでは、いまは作れません", null);
        // A managed profile for another user is added while provisioning is still refused, which
        // gives the existing-room message.
        shadowOf(app.getSystemService(UserManager.class)).addProfile(0, 11, "other", ShadowUserManager.FLAG_MANAGED_PROFILE);
        assertCard(start(), "ほかのアプリの部屋が、すでにあります", null);
        // The foreign profile stays, yet once provisioning is allowed the card offers to create
        // the sub room, so the existing-room message is only chosen while provisioning is refused.
        Phone.provisioningAllowed = true;
        assertCard(start(), "サブの部屋はまだありません", "サブの部屋を作る");
    }

    @Test
    public void subRoomOffIsTurnedOnThenRefreshedOrExplained() {
        addWorkProfile();
        UserManager um = app.getSystemService(UserManager.class);
        // Quiet mode on the work profile is what the card reports as the sub room being off.
        um.requestQuietModeEnabled(true, WORK);
        MainActivity main = start();
        assertCard(main, "サブの部屋はオフになっています", "オンにする");
        // The tap lifts quiet mode at once, as isOff shows.
        click(main, R.id.statusBtn);
        assertFalse(ProfileLink.INSTANCE.isOff(app, WORK));
        // The card keeps its old text after 1400 ms and has changed by 1500 ms, so the recheck is
        // due somewhere in between; with no link made by then, it shows the disconnected card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertCard(main, "サブの部屋はオフになっています", "オンにする");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertCard(main, "サブの部屋とのつながりが切れています", "カバン印のクローンくんを開く");

        // The profile is put back into quiet mode and the grant is withdrawn, so a fresh screen's
        // tap fails with a dialog and the profile stays off.
        um.requestQuietModeEnabled(true, WORK);
        quietModeNotGranted();
        MainActivity refused = start();
        click(refused, R.id.statusBtn);
        assertEquals("ここからはオンにできませんでした", shadowOf(dialog()).getTitle());
        assertTrue(ProfileLink.INSTANCE.isOff(app, WORK));
    }

    @Test
    public void aFailedConnectionOffersARetryThatBindsAgain() {
        addWorkProfile();
        addForwarder(Actions.BRIDGE);
        // A fresh secret is stored so the bind intent the screen sends can be checked with
        // Auth.verify below.
        Auth.setSecret(app, Auth.newSecret());
        MainActivity main = start();
        assertCard(main, "サブの部屋につないでいます…", null);
        // Starting the screen sends a bind request for result to the forwarder, carrying OP_BIND.
        Intent bind = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AppTest.FORWARDER, bind.getComponent());
        assertEquals(Actions.OP_BIND, bind.getStringExtra(Actions.X_OP));
        assertTrue(Auth.INSTANCE.verify(app, bind));
        // A cancelled result moves the card to the retry state, and the null check shows no second
        // bind is sent on its own; only the retry button sends one.
        shadowOf(main).receiveResult(bind, Activity.RESULT_CANCELED, null);
        assertCard(main, "サブの部屋につながりませんでした", "もう一度つなぐ");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        click(main, R.id.statusBtn);
        assertCard(main, "サブの部屋につないでいます…", null);
        assertEquals(Actions.OP_BIND, shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra(Actions.X_OP));
    }

    @Test
    public void connectedCardCountsTheAppsAndListsThemWithIcons() {
        MainActivity main = connected();
        // The description counts every listed app and the frozen ones among them: two apps, one
        // frozen (Maps).
        assertEquals("アプリ 2個（うち冷凍中 1個）", text(main, R.id.statusDesc));
        assertTrue(shown(main, R.id.listArea));
        assertFalse(shown(main, R.id.empty));
        assertEquals("Camera", ((TextView) row(main, 0).findViewById(R.id.label)).getText().toString());
        assertEquals("最初から入っているアプリ", ((TextView) row(main, 0).findViewById(R.id.sub)).getText().toString());
        assertEquals("使える", state(main, 0));
        assertEquals("複製したアプリ", ((TextView) row(main, 1).findViewById(R.id.sub)).getText().toString());
        assertEquals("❄ 冷凍中", state(main, 1));
        // Icons load after the list is drawn, so the test polls until row 0 leaves the
        // placeholder.
        waitUntil(() -> iconLoaded(main, 0));
    }

    @Test
    public void anEmptySubRoomSaysSoAndGuidesToCloning() {
        // With no apps the empty view and the guide's first step show, and the group chip row
        // stays hidden.
        MainActivity main = connectedMain(0);
        assertEquals("下の「＋ アプリを複製」から、アプリを入れてみましょう。", text(main, R.id.statusDesc));
        assertTrue(shown(main, R.id.empty));
        assertFalse(shown(main, R.id.groupScroll));
        assertTrue(text(main, R.id.guideText).startsWith("① アプリを複製する"));
        assertEquals("① アプリを複製する", text(main, R.id.guideNext));
        // The guide's first-step button opens CloneActivity.
        click(main, R.id.guideNext);
        assertEquals(CloneActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void provisioningResultsShowTheWaitingCardOrRefresh() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        Phone.provisioningAllowed = true;
        MainActivity main = start();
        // The status button first asks for confirmation; only its positive button starts
        // provisioning for result.
        click(main, R.id.statusBtn);
        button(dialog(), BUTTON_POSITIVE);
        Intent provision = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled provisioning result returns the card to the creation offer.
        shadowOf(main).receiveResult(provision, Activity.RESULT_CANCELED, null);
        assertCard(main, "サブの部屋はまだありません", "サブの部屋を作る");

        // The same intent then reports success, and the card switches to the waiting text while no
        // profile exists yet.
        shadowOf(main).receiveResult(provision, Activity.RESULT_OK, null);
        assertCard(main, "サブの部屋を準備しています…", null);
        // Three seconds with no profile keep the waiting card; once a work profile and the bridge
        // forwarder exist, one more second is enough for the screen to notice and start
        // connecting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertCard(main, "サブの部屋を準備しています…", null);
        addWorkProfile();
        addForwarder(Actions.BRIDGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertCard(main, "サブの部屋につないでいます…", null);

        // checkActivities(true) makes starting an activity that nothing resolves throw, which the
        // screen reports as a creation-failure dialog.
        shadowOf(app).checkActivities(true);
        MainActivity unable = start();
        click(unable, R.id.statusBtn);
        button(dialog(), BUTTON_POSITIVE);
        assertEquals("作れませんでした", shadowOf(dialog()).getTitle());
    }

    @Test
    public void rowActionsFitTheApp() {
        MainActivity main = connected();
        // Usable, pre-installed Camera gets open, freeze and shortcut, with no removal entry.
        assertEquals(Arrays.asList("開く", "冷凍する（止めて隠す。通知も来ない）", "ホーム画面にショートカットを作る"),
                Arrays.asList(shadowOf(actions(main, 0)).getItems()).stream().map(Object::toString).toList());
        // Frozen, cloned Maps gets thaw-and-open, thaw, a ten-minute thaw, shortcut and removal,
        // in that order.
        assertEquals(Arrays.asList("開く（解凍して開く）", "解凍する（また使えるようにする）", "10分だけ解凍する（自動でまた冷凍）",
                        "ホーム画面にショートカットを作る", "サブの部屋から消す"),
                Arrays.asList(shadowOf(actions(main, 1)).getItems()).stream().map(Object::toString).toList());
        // Opening a frozen app goes through the bridge action as OP_LAUNCH with the package in
        // X_PKG, and Auth.verify accepts the intent.
        item(dialog(), "開く（解凍して開く）");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Actions.BRIDGE, open.getAction());
        assertEquals(Actions.OP_LAUNCH, open.getStringExtra(Actions.X_OP));
        assertEquals(MAPS, open.getStringExtra(Actions.X_PKG));
        assertTrue(Auth.INSTANCE.verify(app, open));
    }

    @Test
    public void freezingOneAppHidesItAndTheListFollows() {
        MainActivity main = connected();
        item(actions(main, 0), "冷凍する（止めて隠す。通知も来ない）");
        // The toast and the row update arrive after the tap, so both are awaited rather than read
        // at once.
        awaitToast("「Camera」を冷凍しました");
        assertTrue(ProfileOps.INSTANCE.isFrozen(app, CAMERA));
        waitUntil(() -> state(main, 0).equals("❄ 冷凍中"));
        // Row 1 is Maps, which connected() left frozen, so its action list offers thawing.
        item(actions(main, 1), "解凍する（また使えるようにする）");
        awaitToast("「Maps」を解凍しました");
        assertFalse(ProfileOps.INSTANCE.isFrozen(app, MAPS));
    }

    @Test
    public void timedThawRefreezesWhenItsAlarmFires() {
        MainActivity main = connected();
        item(actions(main, 1), "10分だけ解凍する（自動でまた冷凍）");
        // Only the toast's opening is fixed here, so it is matched with startsWith.
        waitUntil(() -> toast() != null && toast().startsWith("「Maps」を10分だけ解凍しました。"));
        assertFalse(ProfileOps.INSTANCE.isFrozen(app, MAPS));
        // The row replaces the frozen mark with the refreeze time, written as H:MM or HH:MM.
        waitUntil(() -> state(main, 1).matches("⏱ \\d{1,2}:\\d\\d まで"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        // One alarm is due 600,000 ms (ten minutes) from now, with 5,000 ms of slack for the time
        // the earlier steps took.
        assertEquals(System.currentTimeMillis() + 600_000, alarm.getTriggerAtMs(), 5_000);

        // A manual change drops the timed refreeze and its note.
        item(actions(main, 1), "冷凍する（止めて隠す。通知も来ない）");
        waitUntil(() -> state(main, 1).equals("❄ 冷凍中"));
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

        // A new ten-minute thaw arms a fresh alarm, which the test waits for before firing it.
        item(actions(main, 1), "10分だけ解凍する（自動でまた冷凍）");
        waitUntil(() -> !shadowOf(alarms()).getScheduledAlarms().isEmpty());
        // Firing the alarm before its deadline leaves Maps thawed, so the firing checks the stored
        // deadline against the clock and does not refreeze on every call.
        shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
        idle();
        assertFalse(ProfileOps.INSTANCE.isFrozen(app, MAPS));
        // Ten minutes pass.
        app.getSharedPreferences("tempthaw", 0).edit().putLong(MAPS, System.currentTimeMillis() - 1).commit();
        // The early firing left an alarm in place, which this firing uses; with the deadline in
        // the tempthaw preferences now in the past, Maps is refrozen and nothing is rescheduled.
        shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
        idle();
        assertTrue(ProfileOps.INSTANCE.isFrozen(app, MAPS));
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void pinningAShortcutOpensTheAppThroughShortcutActivity() {
        MainActivity main = connected();
        // The test waits for the icon first, so the pinned shortcut carries a bitmap, as the
        // TYPE_BITMAP check below expects.
        waitUntil(() -> iconLoaded(main, 0));
        item(actions(main, 0), "ホーム画面にショートカットを作る");
        // The shortcut id is "open_" plus the package; it targets ShortcutActivity with the OPEN
        // action and the package in the "pkg" extra, not the bridge.
        ShortcutInfo pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("open_" + CAMERA, pinned.getId());
        assertEquals(Actions.OPEN, pinned.getIntent().getAction());
        assertEquals(ShortcutActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
        assertEquals(CAMERA, pinned.getIntent().getStringExtra("pkg"));
        assertEquals(Icon.TYPE_BITMAP, pinned.getIcon().getType());
        // Pinning also ticks the guide's shortcut step.
        assertTrue(Guide.done(app, Guide.SHORTCUT));

        // When the launcher cannot pin, the same action shows a failure dialog instead.
        shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
        item(actions(main, 1), "ホーム画面にショートカットを作る");
        assertEquals("作れませんでした", shadowOf(dialog()).getTitle());
    }

    @Test
    public void removingAClonedAppAsksThenBridgesTheUninstallAndReloads() {
        MainActivity main = connected();
        item(actions(main, 1), "サブの部屋から消す");
        // Removal first asks for confirmation; the positive button sends OP_UNINSTALL for result,
        // with the package and a verifiable intent.
        button(dialog(), BUTTON_POSITIVE);
        Intent uninstall = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Actions.OP_UNINSTALL, uninstall.getStringExtra(Actions.X_OP));
        assertEquals(MAPS, uninstall.getStringExtra(Actions.X_PKG));
        assertTrue(Auth.INSTANCE.verify(app, uninstall));
        // The package is deleted before the OK result is delivered, so the reload that follows
        // lists only Camera.
        shadowOf(app.getPackageManager()).deletePackage(MAPS);
        shadowOf(main).receiveResult(uninstall, Activity.RESULT_OK, null);
        waitUntil(() -> rows(main, R.id.list).getChildCount() == 1);
        assertEquals("アプリ 1個（うち冷凍中 0個）", text(main, R.id.statusDesc));
    }

    @Test
    public void freezeAllAndThawAllCountWhatChanged() {
        MainActivity main = connected();
        // A pending timed thaw for Maps due in one minute; although Maps is already frozen,
        // freeze-all must still clear this note.
        TempNote.put(app, MAPS, System.currentTimeMillis() + 60_000);
        click(main, R.id.freezeAll);
        // Only Camera changes, since Maps was frozen already, so the count is 1; the note for Maps
        // then reads 0.
        awaitToast("1個を冷凍しました");
        assertEquals(0L, TempNote.until(app, MAPS));
        waitUntil(() -> text(main, R.id.statusDesc).equals("アプリ 2個（うち冷凍中 2個）"));
        click(main, R.id.freezeAll);
        // A second press finds nothing left to freeze and says so instead of reporting 0.
        awaitToast("冷凍できるアプリはありませんでした");
        click(main, R.id.thawAll);
        // Thaw-all counts both apps, since both were frozen.
        awaitToast("2個を解凍しました");
        click(main, R.id.thawAll);
        awaitToast("解凍するアプリはありませんでした");
        assertFalse(ProfileOps.INSTANCE.isFrozen(app, CAMERA));
    }

    private static View chip(MainActivity main, String text) {
        // Each child of R.id.groupRow is cast to TextView and matched on its exact text; the
        // result is null when no chip matches.
        ViewGroup row = main.findViewById(R.id.groupRow);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (((TextView) row.getChildAt(i)).getText().toString().equals(text)) return row.getChildAt(i);
        }
        return null;
    }

    private static void chooseMembers(AlertDialog d, int... rows) {
        // Positions follow the row order (0 Camera, 1 Maps); with no positions the dialog is
        // confirmed with nothing chosen.
        for (int i : rows) {
            shadowOf(d).clickOnItem(i);
        }
        button(d, BUTTON_POSITIVE);
    }

    @Test
    public void groupsAreMadeFrozenThawedChangedAndDeleted() {
        MainActivity main = connected();
        // With apps listed the group chip row is shown, starting with the create-group chip.
        assertTrue(shown(main, R.id.groupScroll));
        chip(main, "＋ グループを作る").performClick();
        // Confirming an empty name is refused with a toast.
        button(dialog(), BUTTON_POSITIVE);
        assertEquals("名前を入れてください", toast());
        chip(main, "＋ グループを作る").performClick();
        AlertDialog named = dialog();
        ((EditText) ((ViewGroup) shadowOf(named).getView()).getChildAt(0)).setText("  ゲーム ");
        button(named, BUTTON_POSITIVE);
        // Confirming the member list with no app chosen is refused, and nothing is saved in
        // Groups.
        chooseMembers(dialog());
        assertEquals("アプリを1つ以上えらんでください", toast());
        assertTrue(Groups.all(app).isEmpty());
        chip(main, "＋ グループを作る").performClick();
        named = dialog();
        ((EditText) ((ViewGroup) shadowOf(named).getView()).getChildAt(0)).setText("ゲーム");
        button(named, BUTTON_POSITIVE);
        // Position 1 is Maps, so the group holds only the frozen app.
        chooseMembers(dialog(), 1);
        assertEquals("グループ「ゲーム」を保存しました", toast());

        // A saved group appears as a chip with a folder mark before its name.
        chip(main, "📁 ゲーム").performClick();
        item(dialog(), "このグループを解凍する");
        // Thawing the group changes only Maps, giving a count of 1; a second thaw finds nothing
        // left to change.
        awaitToast("「ゲーム」の1個を解凍しました");
        assertFalse(ProfileOps.INSTANCE.isFrozen(app, MAPS));
        waitUntil(() -> state(main, 1).equals("使える"));
        chip(main, "📁 ゲーム").performClick();
        item(dialog(), "このグループを解凍する");
        awaitToast("解凍するアプリはありませんでした");
        assertFalse(ProfileOps.INSTANCE.isFrozen(app, CAMERA));

        chip(main, "📁 ゲーム").performClick();
        item(dialog(), "入れるアプリを変える");
        AlertDialog members = dialog();
        // The member dialog opens with the current members checked: Maps at 1, not Camera at 0;
        // clicking 0 adds Camera.
        assertTrue(members.getListView().isItemChecked(1));
        assertFalse(members.getListView().isItemChecked(0));
        chooseMembers(members, 0);
        // Groups.all maps each group name to its set of package names.
        assertEquals(new HashSet<>(Arrays.asList(CAMERA, MAPS)), Groups.all(app).get("ゲーム"));
        chip(main, "📁 ゲーム").performClick();
        item(dialog(), "このグループを冷凍する");
        // Both members are usable at this point, so freezing the group counts 2.
        awaitToast("「ゲーム」の2個を冷凍しました");

        chip(main, "📁 ゲーム").performClick();
        item(dialog(), "グループを消す");
        // Deleting removes the stored group and its chip together.
        assertTrue(Groups.all(app).isEmpty());
        assertNull(chip(main, "📁 ゲーム"));
    }

    @Test
    public void guideTicksItsStepsAndCloses() {
        MainActivity main = connected();
        assertTrue(shown(main, R.id.guideCard));
        // With apps present, the first step shows as done and the next step is the shortcut.
        assertEquals("✅ アプリを複製する\n② ホーム画面から開けるようにする\n③ ロックをかける（やりたい人だけ）",
                text(main, R.id.guideText));
        click(main, R.id.guideNext);
        // The shortcut step offers a list of app names; choosing Maps pins that app's shortcut.
        item(dialog(), "Maps");
        assertEquals("open_" + MAPS, app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
        assertTrue(text(main, R.id.guideText).contains("✅ ホーム画面から開けるようにする"));
        assertEquals("③ ロックの設定を開く", text(main, R.id.guideNext));
        // The lock step only opens SettingsActivity, yet it is marked done at once.
        click(main, R.id.guideNext);
        assertTrue(Guide.done(app, Guide.LOCK));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The close button hides the whole guide card.
        click(main, R.id.guideClose);
        assertFalse(shown(main, R.id.guideCard));
        // Redrawn after the list reloads, it stays closed though the lock step is still open.
        app.getSharedPreferences("guide", 0).edit().remove(Guide.LOCK).commit();
        // Thawing Maps triggers the reload; the count is 1 because only Maps was frozen.
        click(main, R.id.thawAll);
        awaitToast("1個を解凍しました");
        assertFalse(shown(main, R.id.guideCard));
    }

    private void menu(MainActivity main, int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void toolbarMenuOpensSettingsStatusHelpAndTrouble() {
        MainActivity main = connected();
        menu(main, R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With a separate password for the profile, the status reports the sub room's own lock as
        // set.
        Phone.unifiedPassword = false;
        menu(main, R.id.menu_status);
        // The status dialog is filled in after the menu tap, so the test waits for its title.
        waitUntil(() -> dialog() != null && "いまの状態".contentEquals(shadowOf(dialog()).getTitle()));
        String status = message(dialog()).toString();
        assertTrue(status.startsWith("✅ サブの部屋：使えます\n\n\u3000 アプリ 2個（冷凍中 1個）\n\n✅ サブの部屋の専用ロック：かけてあります\n\n"));
        assertTrue(status.contains("➖ 時間で自動：オフ"));
        // With no service, the lock cannot be queried and is reported as not checkable for now.
        ProfileLink.INSTANCE.setService(null);
        menu(main, R.id.menu_status);
        waitUntil(() -> message(dialog()).toString().contains("➖ サブの部屋の専用ロック：いまは確認できません"));

        menu(main, R.id.menu_help);
        assertEquals("ことばの説明", shadowOf(dialog()).getTitle());
        menu(main, R.id.menu_trouble);
        assertEquals("うまく動かないとき", shadowOf(dialog()).getTitle());
        // The positive button copies a report to the clipboard and confirms with a toast: the
        // device model comes first, and the app version and whether a sub room exists come last.
        button(dialog(), BUTTON_POSITIVE);
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith("機種: ") && copied.endsWith("\nクローンくん: 0.4\nサブの部屋: あり"));
        assertEquals("コピーしました", toast());
    }

    @Test
    public void aLostServiceShowsTheRetryCardWithoutBindingAgain() {
        MainActivity main = connected();
        // The sub room's side fails: its binder still answers ping, the call throws.
        ProfileLink.INSTANCE.setService(new IProfileService.Default() {
            @Override
            public java.util.List<AppEntry> listApps() {
                throw new SecurityException("not profile owner");
            }

            @Override
            public android.os.IBinder asBinder() {
                return new android.os.Binder();
            }
        });
        // Freeze-all reaches the service; the thrown error makes the screen drop it and show the
        // retry card.
        click(main, R.id.freezeAll);
        waitUntil(() -> text(main, R.id.statusTitle).equals("サブの部屋につながりませんでした"));
        // The service is cleared and, unlike at startup, no bind is sent; only the retry button
        // starts one.
        assertNull(ProfileLink.INSTANCE.getService());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("もう一度つなぐ", text(main, R.id.statusBtn));
    }
}
