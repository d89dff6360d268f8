package dev.subprofile.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import kotlin.jvm.functions.Function1;
import kotlin.collections.AbstractCollection;

// 追加値つきで kind ごとに処理を振り分ける関数オブジェクト。
public final class ActivityFunction implements Function1<Object, Object> {
    public final int kind;
    public final Object payload;
    public ActivityFunction(int kind, Object payload) { this.kind = kind; this.payload = payload; }
    @Override public Object invoke(Object x) {
        switch (kind) {
            case 0 -> { return CloneActivity.putAppExtras((ApplicationInfo) payload, (Intent) x); }
            case 1 -> { return InstallActivity.postStatus((InstallActivity) payload, (Intent) x); }
            case 2 -> { return MainActivity.pinShortcutFromGuide((MainActivity) payload, (AppEntry) x); }
            // ShortcutActivity creates this kind with pkg as payload.
            case 3 -> { return ShortcutActivity.putPackageExtra((String) payload, (Intent) x); }
            // payload is cast to AbstractCollection and compared by identity. A collection that
            // contains itself prints a marker rather than recursing.
            default -> { AbstractCollection<?> self = (AbstractCollection<?>) payload; return x == self ? "(this Collection)" : String.valueOf(x); }
        }
    }
}
