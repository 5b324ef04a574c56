/*
 * Bundles a requested package set, a set to apply, and a lockdown flag.
 */
package com.VeldaVan.cpstunnel.apps

data class AppExclusionApplyPlan(
    val requested: Set<String>,
    val toApply: Set<String>,
    val blockedByLockdown: Boolean
)
