package com.VeldaVan.cpstunnel

private class SetNodePreferenceAction(
    private val activity: MainActivity,
) : (String, String?) -> Unit {
    override fun invoke(
        policyProfile: String,
        preferredEntrypoint: String?,
    ): Unit = activity.setNodePreference(policyProfile, preferredEntrypoint)
}
