package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Receiver is fixed at construction for this instance's whole lifetime.
 */
internal class CopyDiagnostics(activity: Any) : FunctionReferenceImpl(0, activity, MainActivity::class.java, "copyDiagnostics", "copyDiagnostics()V", 0), () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).copyDiagnostics()
}
