package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.provisioning.BootstrapConfig
import com.VeldaVan.cpstunnel.provisioning.ProvisioningManifest

/** Downloads the provisioning manifest from the bootstrap's service URL. */
internal suspend fun MainActivity.fetchManifest(bootstrap: BootstrapConfig): ProvisioningManifest = provisioning.fetch(bootstrap.serviceUrl)
