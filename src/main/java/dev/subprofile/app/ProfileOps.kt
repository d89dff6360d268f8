package dev.subprofile.app

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/** Freezing inside the sub room: a frozen app is hidden by the profile owner and keeps its data. */
object ProfileOps {

    private fun dpm(context: Context) = context.getSystemService(DevicePolicyManager::class.java)

    fun isFrozen(context: Context, pkg: String): Boolean =
        dpm(context).isApplicationHidden(AdminReceiver.Companion.component(context), pkg)

    fun setFrozen(context: Context, pkg: String, frozen: Boolean): Boolean =
        dpm(context).setApplicationHidden(AdminReceiver.Companion.component(context), pkg, frozen)

    /** Every app here with a launcher activity, frozen ones included, except this app; by label. */
    fun list(context: Context): List<AppEntry> {
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(launcher, PackageManager.MATCH_UNINSTALLED_PACKAGES)
            .map { it.activityInfo.applicationInfo }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .map {
                AppEntry(it.packageName, it.loadLabel(pm).toString(), isFrozen(context, it.packageName),
                    (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0)
            }
            .sortedBy { it.label }
    }

    /** Changes the listed apps not already in the wanted state; returns how many changed. */
    fun setAllFrozen(context: Context, frozen: Boolean): Int =
        list(context).filter { it.frozen != frozen }.count { setFrozen(context, it.pkg, frozen) }
}
