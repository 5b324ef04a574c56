/*
 * Pairs a package name with the display label used for listing.
 */
package com.VeldaVan.cpstunnel.apps

data class LaunchableApp(val packageName: String, val label: String)
