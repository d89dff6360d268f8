package dev.subprofile.app

// The app-side half of the service link: the live bound service (or null) and the cached app list.
object ProfileLink {
  @Volatile var service: IProfileService? = null
  @Volatile var apps: List<AppEntry> = emptyList()

  fun alive(): Boolean = service?.asBinder()?.pingBinder() == true

  // Resolves the activity handling the given action, preferring the one in the "android" package
  // and otherwise taking the first one that does not belong to this app.
  fun forwarder(context: android.content.Context, action: String): android.content.ComponentName? {
    val all = context.packageManager.queryIntentActivities(
      android.content.Intent(action),
      0)
    val match = all.firstOrNull { it.activityInfo.packageName == "android" }
      ?: all.firstOrNull { it.activityInfo.packageName != context.packageName }
    val info = match?.activityInfo ?: return null
    return android.content.ComponentName(info.packageName, info.name)
  }

  // The first other profile on which this app has a launchable activity (no hardcoded id).
  fun workUser(context: android.content.Context): android.os.UserHandle? {
    val um = context.getSystemService(android.os.UserManager::class.java)
    val la = context.getSystemService(android.content.pm.LauncherApps::class.java)
    val me = android.os.Process.myUserHandle()
    return um.userProfiles.firstOrNull { h ->
      h != me && runCatching {
        la.getActivityList(context.packageName, h).isNotEmpty()
      }.getOrDefault(false)
    }
  }

  fun isOff(context: android.content.Context, h: android.os.UserHandle): Boolean =
    runCatching {
      context.getSystemService(android.os.UserManager::class.java).isQuietModeEnabled(h)
    }.getOrDefault(false)

  fun setOn(context: android.content.Context, h: android.os.UserHandle, on: Boolean): Boolean =
    try {
      context.getSystemService(android.os.UserManager::class.java)
        .requestQuietModeEnabled(!on, h)
      true
    } catch (e: SecurityException) {
      false
    }

  // Authenticated bridge: returns a BRIDGE intent resolved through forwarder, carrying the op,
  // configured by the caller and signed, or null if no target exists or signing fails.
  fun bridgeIntent(
    context: android.content.Context,
    op: String,
    configure: (android.content.Intent) -> Unit = {}): android.content.Intent? {
    val cn = forwarder(context, Actions.BRIDGE) ?: return null
    val intent = android.content.Intent(Actions.BRIDGE)
      .setComponent(cn)
      .putExtra("op", op)
    configure(intent)
    // Signing runs after configure, so whatever configure put on the intent is already present
    // when it is signed.
    if (!Auth.sign(context, intent)) return null
    return intent
  }
}
