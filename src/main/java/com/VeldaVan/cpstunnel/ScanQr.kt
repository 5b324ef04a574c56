package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Internal visibility limits construction of these references to this module.
 */
internal class ScanQr(activity: Any) : FunctionReferenceImpl(0, activity, MainActivity::class.java, "scanQr", "scanQr()V", 0), () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).scanQr()
}
