package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Exceptions thrown by the target method reach the caller unchanged.
 */
internal class ClearLogs(activity: Any) : FunctionReferenceImpl(0, activity, MainActivity::class.java, "clearLogs", "clearLogs()V", 0), () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).clearLogs()
}
