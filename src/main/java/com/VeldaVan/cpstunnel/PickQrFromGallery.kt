package com.VeldaVan.cpstunnel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The zero arity must match the empty parameter list of invoke.
 */
internal class PickQrFromGallery(activity: Any) : FunctionReferenceImpl(0, activity, MainActivity::class.java, "pickQrFromGallery", "pickQrFromGallery()V", 0), () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).pickQrFromGallery()
}
