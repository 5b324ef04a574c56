/*
 * Forwards a policy profile and a preferred entrypoint, which may be null, to the activity's
 * setNodePreference.
 */
package com.VeldaVan.cpstunnel

internal class SetNodePreferenceAction(
    private val activity: MainActivity,
) : (String, String?) -> Unit {
    override fun invoke(
        policyProfile: String,
        preferredEntrypoint: String?,
    ): Unit = activity.setNodePreference(policyProfile, preferredEntrypoint)
}
