package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Name and descriptor feed equality and reflection; renaming the method means updating both.
 */
internal class InstallClientUpdateFromConnectPrompt(activity: Any) : FunctionReferenceImpl(0, activity, MainActivity::class.java, "installClientUpdateFromConnectPrompt", "installClientUpdateFromConnectPrompt()V", 0), () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).installClientUpdateFromConnectPrompt()
}
