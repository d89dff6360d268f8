/*
 * Holds a MainActivity, a payload and a kind, and invoke returns whatever the chosen MainActivity
 * action returns. Kinds 0 and 1 need a UserHandle payload, and other kinds need a String.
 */
package dev.subprofile.app;

import android.os.UserHandle;

import kotlin.jvm.functions.Function0;

// MainActivity の遅延処理を kind で振り分けて供給する。
public final class MainActivitySupplier implements Function0<Object> {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;
    public MainActivitySupplier(MainActivity activity, Object payload, int kind) { this.kind = kind; this.activity = activity; this.payload = payload; }
    /**
     * Nothing runs until invoke() is called.
     */
    @Override public Object invoke() {
        switch (kind) {
            case 0 -> { return MainActivity.turnOnAction(activity, (UserHandle) payload); }
            case 1 -> { return MainActivity.openWorkSideAction(activity, (UserHandle) payload); }
            // Every kind other than 0 and 1 reads payload as the String that openGroup takes.
            default -> { return MainActivity.openGroup(activity, (String) payload); }
        }
    }
}
