/*
 * Keeps guide progress as booleans in the private "guide" preferences: one key per item kind, set
 * by mark and read by done, plus a "closed" key for the whole guide. Any key never written reads
 * as false.
 */
package dev.subprofile.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 使い方ガイドの項目ごとの済み・ガイド全体を閉じたかを覚えておく。
 */
public final class Guide {
    public static final Guide INSTANCE = new Guide();

    private Guide() {}
    public static final String SHORTCUT = "shortcut";
    public static final String LOCK = "lock";
    public static final String CLONE = "clone";
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("guide", Context.MODE_PRIVATE);
    }
    public static boolean done(Context c, String kind) {
        return prefs(c).getBoolean(kind, false);
    }
    public static void mark(Context c, String kind) {
        // mark only ever writes true; nothing here sets a kind back to not done.
        prefs(c).edit().putBoolean(kind, true).apply();
    }
    /** ガイド全体を閉じる。kind ごとの done はそのまま。 */
    public static void close(Context c) {
        prefs(c).edit().putBoolean("closed", true).apply();
    }
    public static boolean closed(Context c) {
        return prefs(c).getBoolean("closed", false);
    }
}
