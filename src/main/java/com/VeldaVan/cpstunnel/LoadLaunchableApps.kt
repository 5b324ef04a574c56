/*
 * Lists launchable apps, building a fresh LaunchableAppsRepository for this activity on every
 * call.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.apps.LaunchableApp
import com.VeldaVan.cpstunnel.apps.LaunchableAppsRepository

internal suspend fun MainActivity.loadLaunchableApps(): List<LaunchableApp> =
    LaunchableAppsRepository(this).list()
