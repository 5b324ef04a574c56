package com.VeldaVan.cpstunnel

/**
 * Single-string function forwarding the code unchanged to activity.pairOrApproveByCode.
 */
internal data class PairOrApproveByCode(private val activity: MainActivity) : (String) -> Unit {
    override operator fun invoke(code: String) = activity.pairOrApproveByCode(code)
}
