package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The Int is passed through unchanged; no range check happens here.
 */
internal class SetNetworkConfirmSeconds(activity: Any) : FunctionReferenceImpl(1, activity, MainActivity::class.java, "setNetworkConfirmSeconds", "setNetworkConfirmSeconds(I)V", 0), (Int) -> Unit {
    override operator fun invoke(p1: Int) = (receiver as MainActivity).setNetworkConfirmSeconds(p1)
}
