/*
 * Adapts the activity's saveExclusions to a three-argument function value. It passes package
 * names, domain exclusions and IPv4 strings in that order, unchanged.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.exclusions.UserDomainExclusion

internal class SaveExclusionsAction(
    private val activity: MainActivity,
) : (Set<String>, List<UserDomainExclusion>, List<String>) -> Unit {
    override fun invoke(
        packages: Set<String>,
        domains: List<UserDomainExclusion>,
        ipv4: List<String>,
    ): Unit = activity.saveExclusions(packages, domains, ipv4)
}
