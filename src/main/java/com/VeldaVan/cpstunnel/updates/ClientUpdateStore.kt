/*
 * Persists update bookkeeping in a private SharedPreferences file: last check time, a snooze
 * deadline, and the pending release's id and version code. Each setter clamps negative values to
 * zero and saves asynchronously with apply. Zero is also what the getters return when nothing is
 * stored, so it means unset. markPending writes both pending fields together, and clearPending
 * removes both together.
 */
package com.VeldaVan.cpstunnel.updates

import android.content.Context

class ClientUpdateStore(context: Context) {
  /**
   * applicationContext avoids keeping a reference to the Activity or Service that was passed in.
   */
  private val prefs = context.applicationContext.getSharedPreferences(
    "cps_client_updates",
    Context.MODE_PRIVATE,
  )

  var lastCheckAtMillis: Long
    get() = prefs.getLong(KEY_LAST_CHECK, 0L)
    set(value) = prefs.edit().putLong(KEY_LAST_CHECK, value.coerceAtLeast(0L)).apply()

  var snoozeUntilMillis: Long
    get() = prefs.getLong(KEY_SNOOZE_UNTIL, 0L)
    set(value) = prefs.edit().putLong(KEY_SNOOZE_UNTIL, value.coerceAtLeast(0L)).apply()

  var pendingReleaseId: Long
    get() = prefs.getLong(KEY_PENDING_RELEASE_ID, 0L)
    set(value) = prefs.edit().putLong(KEY_PENDING_RELEASE_ID, value.coerceAtLeast(0L)).apply()

  var pendingVersionCode: Long
    get() = prefs.getLong(KEY_PENDING_VERSION_CODE, 0L)
    set(value) = prefs.edit().putLong(KEY_PENDING_VERSION_CODE, value.coerceAtLeast(0L)).apply()

  /**
   * True when no check is recorded or the interval has fully elapsed. For example, a last check at
   * 1000, now at 4000 and an interval of 3000 gives true.
   */
  fun shouldCheck(nowMillis: Long, intervalMillis: Long): Boolean =
    lastCheckAtMillis <= 0L || nowMillis - lastCheckAtMillis >= intervalMillis

  fun markPending(release: ClientUpdateRelease) {
    pendingReleaseId = release.releaseId
    pendingVersionCode = release.versionCode
  }

  fun clearPending() {
    prefs.edit()
      .remove(KEY_PENDING_RELEASE_ID)
      .remove(KEY_PENDING_VERSION_CODE)
      .apply()
  }

  companion object {
    private const val KEY_LAST_CHECK = "last_check_at_v1"
    private const val KEY_SNOOZE_UNTIL = "snooze_until_v1"
    private const val KEY_PENDING_RELEASE_ID = "pending_release_id_v1"
    private const val KEY_PENDING_VERSION_CODE = "pending_version_code_v1"
  }
}
