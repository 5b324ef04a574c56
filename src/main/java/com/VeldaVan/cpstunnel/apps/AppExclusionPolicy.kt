/*
 * Computes the effective exclusion set, which always contains the app's own package, and says
 * which entries may be removed.
 */
package com.VeldaVan.cpstunnel.apps

object AppExclusionPolicy {
    const val SELF_PACKAGE = "com.VeldaVan.cpstunnel"

    /**
     * Blank names are dropped, and a package that is both mandatory and selected appears once.
     */
    fun effective(selected: Set<String>, mandatory: Set<String> = emptySet()): Set<String> =
        buildSet {
            add(SELF_PACKAGE)
            mandatory.forEach { pkg ->
                if (pkg.isNotBlank()) add(pkg)
            }
            selected.forEach { pkg ->
                if (pkg.isNotBlank()) add(pkg)
            }
        }

    /**
     * Returns false for the app's own package or any mandatory entry.
     */
    fun canRemove(packageName: String, mandatory: Set<String> = emptySet()): Boolean =
        packageName != SELF_PACKAGE && !mandatory.contains(packageName)
}
