package com.VeldaVan.cpstunnel

/**
 * The string is forwarded as is; empty input reaches the activity unfiltered.
 */
internal data class PairOrApproveByCode(private val receiver: Any) : (String) -> Unit {
    override operator fun invoke(code: String) = (receiver as MainActivity).pairOrApproveByCode(code)
}
