/*
 * Drives both sides of the app through Phone's shadows and AppTest's helpers, switching sides with
 * workSide. Provisioning passes a 64-character secret in the admin extras, and the completion
 * broadcast inside the profile restores it and adds two cross-profile routes. When the profile
 * exists but the link is lost, setup runs in the profile, and relinking sends the secret back for
 * the personal side to accept or refuse. The bridge is tested with signed, unsigned, tampered and
 * stale requests, and from the wrong side.
 */
package dev.subprofile.app;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Making the sub room, the work side's screen, relinking and the signed bridge. */
public class WorkSideTest extends AppTest {

    /**
     * Each expected route is an action plus a flag. The bridge can be reached from the personal
     * side into the profile, and relink from the profile back.
     */
    private static final String ROUTES_BRIDGE = Actions.BRIDGE + " " + DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED;
    private static final String ROUTES_RELINK = Actions.RELINK + " " + DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT;

    @Test
    public void makingTheSubRoomHandsItTheSecretAndItsRoutes() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        Phone.provisioningAllowed = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The status button's confirm dialog leads to a provisioning request started for a result.
        click(main, R.id.statusBtn);
        button(dialog(), BUTTON_POSITIVE);
        Intent provision = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provision.getAction());
        assertEquals(admin, provision.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        PersistableBundle extras = provision.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        String secret = extras.getString("secret");
        // The same secret is already stored on the personal side before provisioning, as
        // Auth.secret reads it back.
        assertEquals(64, secret.length());
        assertEquals(secret, Auth.secret(main));

        // Inside the new profile, whose storage starts empty, the system reports provisioning done.
        app.getSharedPreferences("auth", 0).edit().clear().commit();
        // From here the test runs as the profile owner.
        workSide(true);
        app.sendBroadcast(new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .setComponent(admin).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        idle();
        // The profile takes its secret from the admin extras, and the routes are added in order,
        // bridge then relink.
        assertEquals(secret, Auth.secret(app));
        assertEquals(Arrays.asList(ROUTES_BRIDGE, ROUTES_RELINK), Phone.routes);
        assertTrue(Phone.profileEnabled);
        assertNotNull(Phone.profileName);
    }

    @Test
    public void linkMissingCardOpensTheWorkSideWhichSetsUpTheRoutes() {
        addWorkProfile();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("サブの部屋とのつながりが切れています", text(main, R.id.statusTitle));
        click(main, R.id.statusBtn);
        // The link-missing card starts MainActivity in user 10, the profile, instead of setting
        // anything up here.
        assertEquals(Arrays.asList(MainActivity.class.getName() + "@10"), Phone.startedInProfile);

        // There this app is profile owner: MainActivity hands over to WorkSideActivity.
        workSide(true);
        MainActivity there = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(there.isFinishing());
        Intent next = shadowOf(there).getNextStartedActivity();
        assertEquals(WorkSideActivity.class.getName(), next.getComponent().getClassName());
        // Setting up twice still leaves exactly two routes, so a second visit adds no duplicates.
        Robolectric.buildActivity(WorkSideActivity.class, next).setup();
        Robolectric.buildActivity(WorkSideActivity.class, next).setup();
        assertEquals(Arrays.asList(ROUTES_BRIDGE, ROUTES_RELINK), Phone.routes);
    }

    @Test
    public void relinkSendsTheSecretWhichThePersonalSideTakesOnlyOnYes() {
        workSide(true);
        WorkSideActivity work = Robolectric.buildActivity(WorkSideActivity.class).setup().get();
        // With nothing on the other side to forward RELINK to, nothing starts and a toast says the
        // app on the personal side was not found.
        click(work, R.id.relink);
        assertNull(shadowOf(work).getNextStartedActivity());
        assertEquals("ふつうの側のクローンくんが見つかりませんでした", toast());

        // Once a forwarder handles RELINK, the click starts it with the secret as an extra.
        addForwarder(Actions.RELINK);
        click(work, R.id.relink);
        Intent sent = shadowOf(work).getNextStartedActivity();
        assertEquals(FORWARDER, sent.getComponent());
        String secret = sent.getStringExtra(Actions.X_SECRET);
        assertEquals(Auth.secret(work), secret);

        // The personal side, reinstalled, holds no secret yet.
        app.getSharedPreferences("auth", 0).edit().clear().commit();
        workSide(false);
        // The same intent is delivered to RelinkActivity on the personal side. No and a plain
        // cancel both finish without storing the secret; only yes stores it.
        Intent arrived = new Intent(sent).setComponent(new ComponentName(app, RelinkActivity.class));
        Activity declined = Robolectric.buildActivity(RelinkActivity.class, arrived).setup().get();
        button(dialog(), BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());
        Activity canceled = Robolectric.buildActivity(RelinkActivity.class, arrived).setup().get();
        dialog().cancel();
        idle();
        assertTrue(canceled.isFinishing());
        assertNull(Auth.secret(app));

        Activity accepted = Robolectric.buildActivity(RelinkActivity.class, arrived).setup().get();
        button(dialog(), BUTTON_POSITIVE);
        assertTrue(accepted.isFinishing());
        assertEquals(secret, Auth.secret(app));
    }

    private Intent signed(String op, String pkg) {
        Intent i = new Intent(Actions.BRIDGE).putExtra(Actions.X_OP, op).putExtra(Actions.X_PKG, pkg);
        // Asserting here makes a test fail at signing rather than later in the bridge.
        assertTrue(Auth.sign(app, i));
        return i;
    }

    @Test
    public void bridgeCarriesOutSignedRequests() throws Exception {
        // A fresh secret for each test, set before any request is signed.
        Auth.setSecret(app, Auth.newSecret());
        BridgeActivity bind = bridge(signed(Actions.OP_BIND, null));
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        // The bind result carries the service binder in a bundle under key b.
        android.os.IBinder binder = shadowOf(bind).getResultIntent().getBundleExtra(Actions.X_BINDER).getBinder("b");
        assertNotNull(IProfileService.Stub.asInterface(binder).listApps());

        installApp("com.example.maps", "Maps", false);
        // Launching a frozen app unfreezes it first, then starts it in a new task.
        ProfileOps.INSTANCE.setFrozen(app, "com.example.maps", true);
        bridge(signed(Actions.OP_LAUNCH, "com.example.maps"));
        assertFalse(ProfileOps.INSTANCE.isFrozen(app, "com.example.maps"));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.maps", launched.getComponent().getPackageName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        bridge(signed(Actions.OP_SET_LOCK, null));
        assertEquals("android.app.action.SET_NEW_PASSWORD", shadowOf(app).getNextStartedActivity().getAction());

        // Uninstall is handed to InstallActivity, signed again so it verifies, with FORWARD_RESULT
        // so the result goes to the original caller, and the bridge finishes.
        BridgeActivity install = bridge(signed(Actions.OP_UNINSTALL, "com.example.maps"));
        Intent handed = shadowOf(app).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), handed.getComponent().getClassName());
        assertEquals("com.example.maps", handed.getStringExtra(Actions.X_PKG));
        assertTrue(Auth.INSTANCE.verify(app, handed));
        assertTrue((handed.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(install.isFinishing());
    }

    @Test
    public void bridgeRefusesUnsignedForgedExpiredOrOutsideTheSubRoom() {
        Auth.setSecret(app, Auth.newSecret());
        Intent unsigned = new Intent(Actions.BRIDGE).putExtra(Actions.X_OP, Actions.OP_BIND);
        // The package is changed after signing, so the signature no longer matches.
        Intent forged = signed(Actions.OP_LAUNCH, "com.example.maps").putExtra(Actions.X_PKG, "com.example.other");
        // Signed 61,000 ms in the past, longer ago than the bridge accepts.
        Intent expired = signedAgo(new Intent(Actions.BRIDGE).putExtra(Actions.X_OP, Actions.OP_BIND), 61_000);
        for (Intent refused : Arrays.asList(unsigned, forged, expired)) {
            BridgeActivity b = bridge(refused);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
            assertTrue(b.isFinishing());
        }
        // None of the refused requests started anything.
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent good = signed(Actions.OP_BIND, null);
        // The signature is valid but the side is personal, so the refusal shows the bridge also
        // checks which side it runs on.
        workSide(false);
        BridgeActivity outside = Robolectric.buildActivity(BridgeActivity.class,
                new Intent(good).setComponent(new ComponentName(app, BridgeActivity.class))).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(outside).getResultCode());
    }
}
