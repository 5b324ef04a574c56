/*
 * Delegates manifest fetching to a ProvisioningClient, creating a default one if none is given.
 */
package com.VeldaVan.cpstunnel.provisioning

class ProvisioningRepository(
    private val client: ProvisioningClient = ProvisioningClient()
) {
    fun fetch(serviceUrl: String): ProvisioningManifest = client.fetch(serviceUrl)
}
