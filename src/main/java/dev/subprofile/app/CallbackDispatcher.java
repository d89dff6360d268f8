/*
 * Turns a kind number into one fixed single-argument callback for places that expect a Function1,
 * and each case casts arg to the type its target takes.
 */
package dev.subprofile.app;

import android.content.Intent;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;

// kind ごとに処理を振り分ける関数オブジェクト。
public final class CallbackDispatcher implements Function1<Object, Object> {
    public final int kind;
    public CallbackDispatcher(int kind) { this.kind = kind; }
    @Override public Object invoke(Object arg) {
        switch (kind) {
            case 0 -> { return CloneActivity.applyPlayStoreExtras((Intent) arg); }
            case 1 -> { return ProfileLink.acceptIntent((Intent) arg); }
            case 2 -> { return ProfileOps.entryFilter((AppEntry) arg); }
            case 3 -> { return ProfileOps.entrySelector((AppEntry) arg); }
            case 4 -> { return (Object) SettingsActivity.lockNowAction((IProfileService) arg); }
            case 5 -> { return Updater.parseLatestAttributes((MatchResult) arg); }
            // 65536 以上の乱数
            case 6 -> { k2.a_2 rnd = k2.e_2.a; int start = 65536; return Integer.valueOf(rnd.a().nextInt(2147418112) + start); }
            // Any kind above 6 ignores the content of arg and reports only whether it is null.
            default -> { return Boolean.valueOf(arg == null); }
        }
    }
}
