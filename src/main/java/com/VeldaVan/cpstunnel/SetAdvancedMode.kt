package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Receiver is typed Any, so a non-MainActivity fails only when invoked.
 */
internal class SetAdvancedMode(activity: Any) : FunctionReferenceImpl(1, activity, MainActivity::class.java, "setAdvancedMode", "setAdvancedMode(Z)V", 0), (Boolean) -> Unit {
    override operator fun invoke(p1: Boolean) = (receiver as MainActivity).setAdvancedMode(p1)
}
