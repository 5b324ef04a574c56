package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The string is forwarded as is; empty input reaches the activity unfiltered.
 */
internal class PairOrApproveByCode(activity: Any) : FunctionReferenceImpl(1, activity, MainActivity::class.java, "pairOrApproveByCode", "pairOrApproveByCode(Ljava/lang/String;)V", 0), (String) -> Unit {
    override operator fun invoke(p1: String) = (receiver as MainActivity).pairOrApproveByCode(p1)
}
