/*
 * Robolectric tests of ProfileService. One starts the service and checks that a foreground
 * notification is posted right away. The other binds it and wraps the returned binder in the
 * generated IProfileService proxy, so every call goes through the Binder transaction path. It then
 * checks the service's list, freeze, icon, schedule and lock answers against the two apps it
 * installed.
 */
package dev.subprofile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The sub room's service runs in the foreground and answers over its Binder. */
public class ServiceTest extends AppTest {

    @Test
    public void startedServiceShowsItsNotificationAtOnce() {
        ServiceController<ProfileService> service = Robolectric.buildService(ProfileService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void callsCrossTheWireThroughProxyAndStub() throws Exception {
        installApp("com.example.maps", "maps", false);
        installApp("com.android.camera", "Camera", true);
        workSide(true);
        Intent bind = new Intent(app, ProfileService.class);
        // Calling through Stub.Proxy, not the service object, makes arguments and results go
        // through Parcel writing and reading, as in a cross-process call.
        IProfileService remote = new IProfileService.Stub.Proxy(
                Robolectric.buildService(ProfileService.class, bind).create().get().onBind(bind));

        // A successful change returns true, and Maps then lists as frozen.
        assertTrue(remote.setFrozen("com.example.maps", true));
        List<AppEntry> apps = remote.listApps();
        assertEquals(2, apps.size());
        assertEquals("Camera", apps.get(0).getLabel());
        assertTrue(apps.get(0).getSystem());
        assertFalse(apps.get(0).getFrozen());
        assertEquals("com.example.maps", apps.get(1).getPkg());
        assertTrue(apps.get(1).getFrozen());
        assertFalse(apps.get(1).getSystem());
        // Only Camera is still usable, so freezing all changes one app.
        assertEquals(1, remote.setAllFrozen(true));

        Bitmap icon = remote.loadIcon("com.android.camera");
        assertTrue(icon.getWidth() > 0);
        // Times are minutes after midnight: 22*60 = 1320 for 22:00 and 6*60 = 360 for 6:00, stored
        // as "freeze" and "thaw" in the schedule preferences.
        remote.setSchedule(true, 22 * 60, 6 * 60);
        assertEquals(22 * 60, app.getSharedPreferences("schedule", 0).getInt("freeze", 0));
        assertEquals(6 * 60, app.getSharedPreferences("schedule", 0).getInt("thaw", 0));
        assertFalse(remote.hasOwnLock());
    }
}
