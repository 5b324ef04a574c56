package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and descriptor "(Z)V" must match the target; equality compares both.
 */
internal class SetNetworkModeNotifications(activity: Any) : FunctionReferenceImpl(1, activity, MainActivity::class.java, "setNetworkModeNotifications", "setNetworkModeNotifications(Z)V", 0), (Boolean) -> Unit {
    override operator fun invoke(p1: Boolean) = (receiver as MainActivity).setNetworkModeNotifications(p1)
}
