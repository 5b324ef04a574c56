/*
 * Stores the managed policy as one encoded string in the shared preferences file. A new policy
 * replaces the old one only when shouldAccept approves it against the cached copy.
 */
package com.VeldaVan.cpstunnel.exclusions

import android.content.Context

class ManagedExclusionPolicyStore(context: Context) {
    private val prefs = context.getSharedPreferences("cps_tunnel", Context.MODE_PRIVATE)

    fun cached(): ManagedExclusionPolicy? =
        ManagedExclusionPolicyCodec.decode(prefs.getString(KEY, null))

    /**
     * Falls back to BOOTSTRAP when nothing is stored or the stored text no longer decodes.
     */
    fun effective(): ManagedExclusionPolicy = cached() ?: ManagedExclusionPolicy.BOOTSTRAP

    fun acceptRemote(incoming: ManagedExclusionPolicy): Boolean {
        if (!ManagedExclusionPolicyCodec.shouldAccept(cached(), incoming)) return false
        // commit writes synchronously, so a false result means the new policy was not persisted.
        return prefs.edit()
            .putString(KEY, ManagedExclusionPolicyCodec.encode(incoming))
            .commit()
    }

    companion object {
        private const val KEY = "managed_exclusion_policy_v1"
    }
}
