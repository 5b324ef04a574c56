package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Unit return matches the "V" at the end of the descriptor.
 */
internal class OpenTopUp(activity: Any) : FunctionReferenceImpl(0, activity, MainActivity::class.java, "openTopUp", "openTopUp()V", 0), () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).openTopUp()
}
