/*
 * start thaws one app and records its deadline in the "tempthaw" preferences, then apply freezes
 * whatever has expired and arms one alarm for the earliest deadline left. ScheduleReceiver calls
 * apply again when that alarm fires. forget and forgetAll drop deadlines without freezing.
 */
package dev.subprofile.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

// 期限つき一時解凍。期限はパッケージごとの「期限(epoch ms)」＋共通の再凍結アラームで持つ。
public final class TempThaw {

    public static final TempThaw INSTANCE = new TempThaw();

    private TempThaw() {
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tempthaw", Context.MODE_PRIVATE);
    }

    // 共通の再凍結アラーム（次の期限で起動→期限切れを回収→次の期限へ再登録）
    public void apply(Context context) {
        if (!ProfileSetup.INSTANCE.isProfileOwner(context)) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        long soonest = Long.MAX_VALUE;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            // Only Long values count as deadlines, and any other value in the file is skipped.
            if (!(value instanceof Long)) continue;
            long until = (Long) value;
            // The 5000 ms margin treats deadlines due within five seconds as expired, so an alarm
            // delivered slightly early still refreezes.
            if (until <= now + 5000L) {
                ProfileOps.INSTANCE.setFrozen(context, entry.getKey(), true);
                editor.remove(entry.getKey());
            } else if (until < soonest) {
                soonest = until;
            }
        }
        // Removals are collected in one editor and committed after the loop, not while the map
        // from getAll is being iterated.
        editor.apply();
        AlarmManager alarm = context.getSystemService(AlarmManager.class);
        // Request code 3 keeps this PendingIntent apart from Schedule's codes 1 and 2, although
        // all three target ScheduleReceiver.
        PendingIntent pi = PendingIntent.getBroadcast(context, 3,
                new Intent(context, ScheduleReceiver.class).setAction(ACT_REFREEZE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling first means no alarm remains when no deadlines are left.
        alarm.cancel(pi);
        if (soonest != Long.MAX_VALUE) {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, soonest, pi);
        }
    }

    public static final String ACT_REFREEZE = "dev.subprofile.app.action.TEMP_REFREEZE";

    // 指定アプリを minutes 分だけ解凍し、期限で自動再凍結させる
    public void start(Context context, String pkg, int minutes) {
        if (!ProfileSetup.INSTANCE.isProfileOwner(context)) {
            return;
        }
        // Example: 30 minutes at time T stores T + 1800000, and the long multiplier keeps large
        // minute counts from overflowing int.
        ProfileOps.INSTANCE.setFrozen(context, pkg, false);
        prefs(context).edit()
                .putLong(pkg, System.currentTimeMillis() + minutes * 60_000L)
                .apply();
        apply(context);
    }

    // 指定アプリの再凍結期限を外し、再凍結アラームを再計算する
    public void forget(Context context, String pkg) {
        // A package with no deadline returns early without recomputing the alarm.
        if (!prefs(context).contains(pkg)) {
            return;
        }
        prefs(context).edit().remove(pkg).apply();
        apply(context);
    }

    // すべての期限を消し、再凍結アラームを再計算する
    public void forgetAll(Context context) {
        // Cleared apps are not frozen here, because apply no longer sees their deadlines.
        prefs(context).edit().clear().apply();
        apply(context);
    }
}
