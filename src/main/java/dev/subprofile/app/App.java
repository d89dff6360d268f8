/*
 * At application start, registers the AppLock singleton to observe every activity's lifecycle.
 */
package dev.subprofile.app;

import android.app.Application;

public final class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(AppLock.INSTANCE);
    }
}
