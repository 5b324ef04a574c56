package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Runs on whatever thread calls invoke; no thread switch happens here.
 */
internal class OpenAccountDeletion(activity: Any) : FunctionReferenceImpl(0, activity, MainActivity::class.java, "openAccountDeletion", "openAccountDeletion()V", 0), () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).openAccountDeletion()
}
