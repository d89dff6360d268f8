/*
 * Each method makes a single framework call with its arguments unchanged. The builder setters
 * change the passed builder in place and return nothing, so the caller builds from its own
 * reference.
 */
package dev.subprofile.app;

import android.content.ClipData;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

// API 31 以降の API 呼び出しを static ヘルパにまとめる。
public abstract class ContentBuilders {
    public static ContentInfo.Builder newContentBuilder(ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }

    public static void setFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void setLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }

    public static void requireUserAction(PackageInstaller.SessionParams sp) {
        // Sets USER_ACTION_NOT_REQUIRED, which asks the platform to install the session without a
        // confirmation prompt where it permits one.
        sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
