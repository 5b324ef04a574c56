package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches the empty invoke; change both together or neither.
 */
internal class AddCurrentTrustedWifi(activity: Any) : FunctionReferenceImpl(0, activity, MainActivity::class.java, "addCurrentTrustedWifi", "addCurrentTrustedWifi()V", 0), () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).addCurrentTrustedWifi()
}
