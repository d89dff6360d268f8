/*
 * Robolectric tests of SettingsActivity and what it drives. They cover the app lock with
 * LockActivity, the sub room's own lock and lock-now, and the sharing switch. They also cover the
 * daily freeze and thaw alarms with BootReceiver re-arming them, turning the sub room off, and
 * deleting it. Tests switch biometrics through the shadow BiometricManager and read switches and
 * alarms through small helpers. Most first connect a main screen with connectedMain so settings
 * can reach the service.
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
import android.app.KeyguardManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;
import android.widget.CompoundButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The settings screen, the app lock, the timed freeze and the boot receiver. */
public class SettingsTest extends AppTest {

    /**
     * Sets whether the shadow BiometricManager reports that authentication is possible; the app
     * lock refuses to turn on without it.
     */
    private void biometrics(boolean usable) {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(usable);
    }

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void flip(Activity a, int id) {
        ((CompoundButton) a.findViewById(id)).toggle();
        idle();
    }

    private static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Gives the next wall-clock time of hour:minute: today, or tomorrow when that is not at least
     * a second ahead. At 23:30, next(22, 5) is 22:05 the following day. Armed alarms must match
     * this value exactly.
     */
    private static long next(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= System.currentTimeMillis() + 1000) c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

    @Test
    public void appLockLocksOnLeavingAndUnlocksByAuthentication() {
        biometrics(false);
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity refused = first.get();
        // With authentication unavailable, turning the lock on is refused with a dialog, and both
        // the switch and the stored setting stay off.
        flip(refused, R.id.swAppLock);
        assertEquals("先に画面ロックを設定してください", shadowOf(dialog()).getTitle());
        assertFalse(checked(refused, R.id.swAppLock));
        assertFalse(AppLock.enabled(app));
        first.pause().stop();

        biometrics(true);
        Intent bind = new Intent(app, ProfileService.class);
        // A real service instance supplies the binder that is handed back to the main screen
        // below.
        ProfileService service = Robolectric.buildService(ProfileService.class, bind).create().get();
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        flip(screen.get(), R.id.swAppLock);
        assertTrue(AppLock.enabled(app));
        // Turning the lock on does not lock at once; locked changes only when the app is left.
        assertFalse(AppLock.locked);

        // Leaving for a screen the code expects to return from does not lock.
        AppLock.expectReturn = true;
        screen.pause().stop();
        assertFalse(AppLock.locked);
        // Connecting: the bridge runs in the sub room and floats over the main screen, which is
        // only paused until the binder comes back. Leaving after that locks.
        addWorkProfile();
        addForwarder(Actions.BRIDGE);
        Auth.setSecret(app, Auth.newSecret());
        // The main screen is paused right after setup, then its bind request is answered with a
        // Bundle holding the service binder under X_BINDER.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        Intent sent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        Bundle binder = new Bundle();
        binder.putBinder("b", service.onBind(bind));
        shadowOf(main.get()).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra(Actions.X_BINDER, binder));
        // Resuming with the binder connects; stopping the screen afterwards sets the lock, drops
        // the service, and the service then stops itself.
        main.resume();
        assertEquals("サブの部屋は使えます", text(main.get(), R.id.statusTitle));
        main.pause().stop();
        assertTrue(AppLock.locked);
        assertNull(ProfileLink.INSTANCE.getService());
        waitUntil(() -> shadowOf(service).isStoppedBySelf());

        // Coming back to settings while locked starts LockActivity.
        screen.restart();
        Intent lock = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        LockActivity unlocking = Robolectric.buildActivity(LockActivity.class, lock).setup().get();
        assertFalse(unlocking.isFinishing());
        // A successful biometric prompt clears the lock and closes LockActivity.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertFalse(AppLock.locked);
        assertTrue(unlocking.isFinishing());

        AppLock.locked = true;
        LockActivity back = Robolectric.buildActivity(LockActivity.class, lock).setup().get();
        // Back closes LockActivity but leaves the app locked.
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertTrue(AppLock.locked);
        // Once authentication is unavailable, LockActivity finishes at once and clears the lock.
        biometrics(false);
        assertTrue(Robolectric.buildActivity(LockActivity.class, lock).setup().get().isFinishing());
        assertFalse(AppLock.locked);
    }

    @Test
    public void ownLockLockNowAndSharingGoToTheSubRoom() {
        SettingsActivity offline = settings();
        // Without a connection, lock-now only shows a toast and set-lock starts nothing.
        click(offline, R.id.btnLockNow);
        assertEquals("サブの部屋につながっていません。最初の画面に戻ってからためしてください。", toast());
        click(offline, R.id.btnSetLock);
        assertNull(shadowOf(offline).getNextStartedActivity());

        connectedMain(0);
        SettingsActivity s = settings();
        click(s, R.id.btnSetLock);
        // Set-lock sends OP_SET_LOCK with a verifiable intent and sets expectReturn, so leaving
        // for that screen does not engage the app lock.
        Intent setLock = shadowOf(s).getNextStartedActivity();
        assertEquals(Actions.OP_SET_LOCK, setLock.getStringExtra(Actions.X_OP));
        assertTrue(Auth.INSTANCE.verify(app, setLock));
        assertTrue(AppLock.expectReturn);
        click(s, R.id.btnLockNow);
        awaitToast("ロックしました");
        // Lock-now ends with the keyguard reported as locked.
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());

        UserManager um = app.getSystemService(UserManager.class);
        // Sharing starts on; turning it off adds the share-into-managed-profile restriction and
        // stores false under "sharing" in the ui preferences.
        assertTrue(checked(s, R.id.swSharing));
        flip(s, R.id.swSharing);
        awaitToast("受け渡しを止めました");
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_SHARE_INTO_MANAGED_PROFILE));
        assertFalse(app.getSharedPreferences("ui", 0).getBoolean("sharing", true));
        // The bridge route with FLAG_PARENT_CAN_ACCESS_MANAGED is in Phone.routes as "action
        // flags".
        assertTrue(Phone.routes.contains(Actions.BRIDGE + " " + android.app.admin.DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED));
        flip(s, R.id.swSharing);
        awaitToast("受け渡しできるようにしました");
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_SHARE_INTO_MANAGED_PROFILE));
    }

    private static void pick(Activity s, int button, int hour, int minute) {
        // Opens the time picker behind the button, sets the time and confirms it.
        click(s, button);
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        button(picker, BUTTON_POSITIVE);
    }

    @Test
    public void timedFreezeArmsDailyAlarmsThatFreezeThawAndRearm() {
        installApp("com.example.maps", "Maps", false);
        connectedMain(1);
        SettingsActivity s = settings();
        // Before any change the buttons show the defaults, 23:00 and 7:00.
        assertEquals("冷凍する時刻  23:00", text(s, R.id.btnFreezeTime));
        assertEquals("解凍する時刻  7:00", text(s, R.id.btnThawTime));
        pick(s, R.id.btnFreezeTime, 22, 5);
        assertEquals("冷凍する時刻  22:05", text(s, R.id.btnFreezeTime));
        // Picking a time while the schedule is off stores it without arming any alarm.
        idle();
        assertTrue(alarms().isEmpty());

        // Turning the schedule on arms exactly two alarms: the next 22:05 for freezing and the
        // next 7:00 for thawing.
        flip(s, R.id.swSchedule);
        awaitToast("時間で自動をオンにしました");
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) times.add(a.getTriggerAtMs());
        assertEquals(2, times.size());
        assertTrue(times.contains(next(22, 5)) && times.contains(next(7, 0)));
        pick(s, R.id.btnThawTime, 6, 30);
        awaitToast("時刻を変えました");
        // 6:30 is stored as 6*60 + 30 = 390 minutes.
        assertEquals(6 * 60 + 30, app.getSharedPreferences("schedule", 0).getInt("thaw", 0));

        AlarmManager am = app.getSystemService(AlarmManager.class);
        // The freeze alarm is picked out of the list by its trigger time.
        ShadowAlarmManager.ScheduledAlarm freeze = alarms().stream()
                .filter(a -> a.getTriggerAtMs() == next(22, 5)).findFirst().get();
        shadowOf(am).fireAlarm(freeze);
        idle();
        assertTrue(ProfileOps.INSTANCE.isFrozen(app, "com.example.maps"));
        // Two alarms are still scheduled after firing, so the fired one is armed again.
        assertEquals(2, alarms().size());
        // The thaw alarm now triggers at 6:30, after the change above.
        shadowOf(am).fireAlarm(alarms().stream().filter(a -> a.getTriggerAtMs() == next(6, 30)).findFirst().get());
        idle();
        assertFalse(ProfileOps.INSTANCE.isFrozen(app, "com.example.maps"));

        // After a restart the alarms are gone until BootReceiver arms them again.
        am.cancelAll();
        assertTrue(alarms().isEmpty());
        // The boot broadcast is addressed to BootReceiver explicitly.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        idle();
        assertEquals(2, alarms().size());

        // Turning the schedule off cancels both alarms.
        flip(s, R.id.swSchedule);
        awaitToast("時間で自動をオフにしました");
        assertTrue(alarms().isEmpty());
        // After workSide(false), saving an enabled schedule arms no alarm.
        workSide(false);
        Schedule.INSTANCE.save(app, true, 60, 120);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void turnOffUsesQuietModeOrExplainsWhy() {
        SettingsActivity none = settings();
        // Without a connection, turn-off only shows a toast.
        click(none, R.id.btnTurnOff);
        assertEquals("サブの部屋につながっていません。最初の画面に戻ってからためしてください。", toast());

        connectedMain(0);
        SettingsActivity s = settings();
        // Connected, turn-off enables quiet mode on the work profile and closes settings.
        click(s, R.id.btnTurnOff);
        assertEquals("サブの部屋をオフにしました", toast());
        assertTrue(app.getSystemService(UserManager.class).isQuietModeEnabled(WORK));
        assertTrue(s.isFinishing());

        // With the quiet-mode grant withdrawn, a failure dialog is shown and settings stays open.
        quietModeNotGranted();
        SettingsActivity refused = settings();
        click(refused, R.id.btnTurnOff);
        assertEquals("ここからはオフにできませんでした", shadowOf(dialog()).getTitle());
        assertFalse(refused.isFinishing());
    }

    @Test
    public void deleteAsksTwiceListingAppsThenWipesTheSubRoom() {
        connectedMain(0);
        List<AppEntry> apps = new ArrayList<>();
        // Twenty entries exceed what the dialog lists: it names App 0 to App 14 and adds a line
        // for the other 5.
        for (int i = 0; i < 20; i++) apps.add(new AppEntry("p" + i, "App " + i, false, false));
        ProfileLink.INSTANCE.setApps(apps);
        SettingsActivity s = settings();
        click(s, R.id.btnDelete);
        String first = message(dialog()).toString();
        assertTrue(first.endsWith("いまサブの部屋にあるアプリ（20個）：\n・App 0\n・App 1\n・App 2\n・App 3\n・App 4\n・App 5\n・App 6\n・App 7"
                + "\n・App 8\n・App 9\n・App 10\n・App 11\n・App 12\n・App 13\n・App 14\n…ほか 5個"));
        button(dialog(), BUTTON_POSITIVE);
        assertEquals("ほんとうに消しますか？", shadowOf(dialog()).getTitle());
        // The second confirmation wipes the profile once through the device policy manager and
        // clears the link's service and app list. By 1.5 s, the done toast is shown and settings
        // is closing.
        button(dialog(), BUTTON_POSITIVE);
        waitUntil(() -> ProfileLink.INSTANCE.getService() == null);
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
        assertTrue(ProfileLink.INSTANCE.getApps().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("サブの部屋を消しました", toast());
        assertTrue(s.isFinishing());
    }

    @Test
    public void settingsClosesWhileTheSubRoomIsUnreachableUnlessLocked() {
        addWorkProfile();
        // With a work profile but no connection, settings finishes right after opening, though its
        // views are already filled in.
        SettingsActivity open = settings();
        assertTrue(open.isFinishing());
        assertEquals("クローンくん バージョン 0.4", text(open, R.id.version));
        // With the app lock on, settings stays open instead.
        biometrics(true);
        AppLock.setEnabled(app, true);
        assertFalse(settings().isFinishing());
    }
}
