package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 and two String descriptors must match; p1 and p2 keep order.
 */
internal class PairDeviceWithPassword(activity: Any) : FunctionReferenceImpl(2, activity, MainActivity::class.java, "pairDeviceWithPassword", "pairDeviceWithPassword(Ljava/lang/String;Ljava/lang/String;)V", 0), (String, String) -> Unit {
    override operator fun invoke(p1: String, p2: String) = (receiver as MainActivity).pairDeviceWithPassword(p1, p2)
}
