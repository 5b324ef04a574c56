package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoking after the activity is destroyed still calls that same instance.
 */
internal class RemindUpdateInHour(activity: Any) : FunctionReferenceImpl(0, activity, MainActivity::class.java, "remindUpdateInHour", "remindUpdateInHour()V", 0), () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).remindUpdateInHour()
}
