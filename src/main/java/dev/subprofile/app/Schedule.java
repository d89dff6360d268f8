/*
 * Keeps the daily freeze and thaw minutes and an enabled flag in the "schedule" preferences, and
 * turns them into two alarms aimed at ScheduleReceiver. save writes the settings, then calls
 * apply. Each alarm fires once, and the receiver calls apply again, which arms the next day's
 * time.
 */
package dev.subprofile.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

// 日時指定の冷凍/解凍。AlarmManager の予約アラーム（setWindow）で毎日2回セットする（最大10分ずれる場合あり）。
public final class Schedule {

    public static final Schedule INSTANCE = new Schedule();

    private Schedule() {
    }

    public static final String ACT_FREEZE = "dev.subprofile.app.action.SCHED_FREEZE";
    public static final String ACT_THAW = "dev.subprofile.app.action.SCHED_THAW";

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("schedule", Context.MODE_PRIVATE);
    }

    private PendingIntent pi(Context context, String action) {
        // Request codes 1 and 2 keep the freeze and thaw PendingIntents apart, and any action
        // other than ACT_FREEZE gets code 2.
        int code = ACT_FREEZE.equals(action) ? 1 : 2;
        Intent intent = new Intent(context, ScheduleReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // 指定「分」の次の発生時刻（epoch ms）
    private long next(int minutes) {
        Calendar time = Calendar.getInstance();
        // Example: 450 minutes gives 07:30:00.000 today in the default time zone.
        time.set(Calendar.HOUR_OF_DAY, minutes / 60);
        time.set(Calendar.MINUTE, minutes % 60);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // A time already past, or less than one second ahead, moves to tomorrow, and adding to
        // DAY_OF_YEAR rolls the month and year as needed.
        if (time.getTimeInMillis() <= System.currentTimeMillis() + 1000L) {
            time.add(Calendar.DAY_OF_YEAR, 1);
        }
        return time.getTimeInMillis();
    }

    // 両用の予約アラームを登録し直す（同一 PendingIntent をキャンセルしてから再登録）
    public void apply(Context context) {
        // Without profile ownership nothing changes, including alarms that are already set.
        if (!ProfileSetup.INSTANCE.isProfileOwner(context)) {
            return;
        }
        AlarmManager alarm = context.getSystemService(AlarmManager.class);
        SharedPreferences prefs = prefs(context);
        // Both alarms are cancelled before the enabled check, so saving with enabled false removes
        // them.
        alarm.cancel(pi(context, ACT_FREEZE));
        alarm.cancel(pi(context, ACT_THAW));
        if (!prefs.getBoolean("enabled", false)) {
            return;
        }
        // Defaults are 1380 (23:00) for freeze and 420 (7:00) for thaw.
        int freeze = prefs.getInt("freeze", 23 * 60);
        int thaw = prefs.getInt("thaw", 7 * 60);
        alarm.setWindow(AlarmManager.RTC_WAKEUP, next(freeze), 10 * 60 * 1000L, pi(context, ACT_FREEZE));
        alarm.setWindow(AlarmManager.RTC_WAKEUP, next(thaw), 10 * 60 * 1000L, pi(context, ACT_THAW));
    }

    public void save(Context context, boolean enabled, int freezeMin, int thawMin) {
        prefs(context).edit()
                .putBoolean("enabled", enabled)
                .putInt("freeze", freezeMin)
                .putInt("thaw", thawMin)
                .apply();
        // SharedPreferences.apply updates the in-memory values at once, so apply(context) reads
        // the new settings before they reach disk.
        apply(context);
    }
}
