/*
 * Treats two signer sets as compatible when they share at least one entry after trimming and
 * lowercasing, and an empty set never matches.
 */
package com.VeldaVan.cpstunnel.updates

object ClientUpdateSignerPolicy {
  fun isCompatible(installed: Set<String>, candidate: Set<String>): Boolean {
    if (installed.isEmpty() || candidate.isEmpty()) {
      return false
    }
    val installedNormalized = installed.map { it.trim().lowercase() }.toSet()
    val candidateNormalized = candidate.map { it.trim().lowercase() }.toSet()
    return installedNormalized.intersect(candidateNormalized).isNotEmpty()
  }
}
