package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Differs from RemindUpdateInHour only in name, so they never compare equal.
 */
internal class RemindUpdateAtNextConnect(activity: Any) : FunctionReferenceImpl(0, activity, MainActivity::class.java, "remindUpdateAtNextConnect", "remindUpdateAtNextConnect()V", 0), () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).remindUpdateAtNextConnect()
}
