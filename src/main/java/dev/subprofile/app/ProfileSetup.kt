package dev.subprofile.app

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PersistableBundle

/** Makes the new profile usable and keeps the two cross-profile routes of the bridge in place. */
object ProfileSetup {

    fun isProfileOwner(context: Context): Boolean =
        context.getSystemService(DevicePolicyManager::class.java).isProfileOwnerApp(context.packageName)

    /** Runs inside the new profile when provisioning is complete. */
    fun finish(context: Context, intent: Intent) {
        // MainActivity.create put the shared secret into the admin extras bundle.
        @Suppress("DEPRECATION")
        val extras = intent.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
        extras?.getString(Actions.X_SECRET)?.let { Auth.setSecret(context, it) }
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        val admin = AdminReceiver.Companion.component(context)
        dpm.setProfileName(admin, "サブの部屋")
        dpm.setProfileEnabled(admin)
        ensure(context)
    }

    /**
     * BRIDGE from the personal side reaches BridgeActivity here, and RELINK from here reaches
     * RelinkActivity there. The system ignores a filter that is already in place.
     */
    fun ensure(context: Context) {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        val admin = AdminReceiver.Companion.component(context)
        dpm.addCrossProfileIntentFilter(admin, IntentFilter(Actions.BRIDGE),
            DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED)
        dpm.addCrossProfileIntentFilter(admin, IntentFilter(Actions.RELINK),
            DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT)
    }
}
