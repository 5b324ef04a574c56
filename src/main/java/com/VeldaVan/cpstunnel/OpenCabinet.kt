package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Holds a strong reference to the activity while this lambda lives.
 */
internal class OpenCabinet(activity: Any) : FunctionReferenceImpl(0, activity, MainActivity::class.java, "openCabinet", "openCabinet()V", 0), () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).openCabinet()
}
