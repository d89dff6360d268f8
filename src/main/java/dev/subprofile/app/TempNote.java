/*
 * Keys entries by package name: put writes a deadline, until reads it with an expiry check, and
 * clear and clearAll remove entries. Every write is an asynchronous apply.
 */
package dev.subprofile.app;

import android.content.Context;
import android.content.SharedPreferences;

// パッケージごとの期限（epoch ms）を SharedPreferences に記録する。
public final class TempNote {

    public static final TempNote INSTANCE = new TempNote();

    private TempNote() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tempnote", Context.MODE_PRIVATE);
    }

    public static void put(Context context, String pkg, long until) {
        prefs(context).edit().putLong(pkg, until).apply();
    }

    // 有効期限（未設定／期限切れなら 0）
    public static long until(Context context, String pkg) {
        long u = prefs(context).getLong(pkg, 0L);
        // Expired entries stay stored but read as 0; for example, a stored value equal to the
        // current time returns 0, because only a strictly later time counts.
        return u > System.currentTimeMillis() ? u : 0L;
    }

    public static void clear(Context context, String pkg) {
        prefs(context).edit().remove(pkg).apply();
    }

    public static void clearAll(Context context) {
        prefs(context).edit().clear().apply();
    }
}
