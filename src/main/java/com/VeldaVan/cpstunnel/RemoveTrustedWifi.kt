package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Descriptor must stay in step with the parameter type, here a String.
 */
internal class RemoveTrustedWifi(activity: Any) : FunctionReferenceImpl(1, activity, MainActivity::class.java, "removeTrustedWifi", "removeTrustedWifi(Ljava/lang/String;)V", 0), (String) -> Unit {
    override operator fun invoke(p1: String) = (receiver as MainActivity).removeTrustedWifi(p1)
}
