package dev.subprofile.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.IBinder
import android.os.UserManager

/** Runs inside the sub room; the personal side reaches it through BridgeActivity's binder. */
class ProfileService : Service() {

    private val dpm by lazy { getSystemService(DevicePolicyManager::class.java) }
    private val admin by lazy { AdminReceiver.Companion.component(this) }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService, so the notification goes up at once.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("service", "サブの部屋", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "service")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("サブの部屋とつながっています")
            .build())
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder = binder

    private val binder = object : IProfileService.Stub() {
        override fun listApps(): List<AppEntry> = ProfileOps.list(this@ProfileService)

        override fun loadIcon(packageName: String): Bitmap {
            val d = packageManager.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES)
                .loadIcon(packageManager)
            val size = if (d.intrinsicWidth > 0) d.intrinsicWidth else 96
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            d.setBounds(0, 0, size, size)
            d.draw(Canvas(bmp))
            return bmp
        }

        // A manual change of one app drops its timed refreeze; a bulk change drops them all.
        override fun setFrozen(packageName: String, frozen: Boolean): Boolean {
            TempThaw.INSTANCE.forget(this@ProfileService, packageName)
            return ProfileOps.setFrozen(this@ProfileService, packageName, frozen)
        }

        override fun setAllFrozen(frozen: Boolean): Int {
            TempThaw.INSTANCE.forgetAll(this@ProfileService)
            return ProfileOps.setAllFrozen(this@ProfileService, frozen)
        }

        override fun thawFor(packageName: String, minutes: Int) =
            TempThaw.INSTANCE.start(this@ProfileService, packageName, minutes)

        // SettingsActivity sends minutes since midnight, which Schedule takes.
        override fun setSchedule(enabled: Boolean, freezeMin: Int, thawMin: Int) =
            Schedule.INSTANCE.save(this@ProfileService, enabled, freezeMin, thawMin)

        override fun lockNow() = dpm.lockNow()

        // A unified password is the phone's own lock; anything else is the sub room's own.
        override fun hasOwnLock(): Boolean = !dpm.isUsingUnifiedPassword(admin)

        override fun setFileSharing(enabled: Boolean) {
            if (enabled) dpm.clearUserRestriction(admin, UserManager.DISALLOW_SHARE_INTO_MANAGED_PROFILE)
            else dpm.addUserRestriction(admin, UserManager.DISALLOW_SHARE_INTO_MANAGED_PROFILE)
            // The system resets the sharing routes on that change; the bridge's routes go back.
            ProfileSetup.ensure(this@ProfileService)
        }

        override fun wipeProfile() = dpm.wipeData(0)

        override fun release() {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }
}
