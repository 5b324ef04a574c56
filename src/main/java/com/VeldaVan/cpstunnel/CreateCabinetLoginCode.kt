package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Keeps no state of its own; each call forwards to the activity.
 */
internal class CreateCabinetLoginCode(activity: Any) : FunctionReferenceImpl(0, activity, MainActivity::class.java, "createCabinetLoginCode", "createCabinetLoginCode()V", 0), () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).createCabinetLoginCode()
}
