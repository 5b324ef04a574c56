package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Instances bound to the same activity compare equal by owner, name, signature.
 */
internal class SetTrustedWifiEnabled(activity: Any) : FunctionReferenceImpl(1, activity, MainActivity::class.java, "setTrustedWifiEnabled", "setTrustedWifiEnabled(Z)V", 0), (Boolean) -> Unit {
    override operator fun invoke(p1: Boolean) = (receiver as MainActivity).setTrustedWifiEnabled(p1)
}
