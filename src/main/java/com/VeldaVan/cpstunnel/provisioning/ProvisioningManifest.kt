/*
 * Holds a provisioning manifest and picks one transport of a given kind from it: an HTTPS
 * functions URL for schemas 1 and 2, or a Hysteria2 endpoint for schema 2 only. Both selectors
 * keep only enabled, valid transports of the wanted type, rank them by priority, then weight, then
 * list position, and return the first or null.
 */
package com.VeldaVan.cpstunnel.provisioning

import com.VeldaVan.cpstunnel.exclusions.ManagedExclusionPolicy

data class ProvisioningManifest(
    val schema: Int,
    val serviceId: String,
    val serviceUrl: String,
    val configUrl: String,
    val transports: List<ProvisioningTransport>,
    val managedExclusions: ManagedExclusionPolicy? = null
) {
    fun selectFunctionsHttps(): String? {
        // Any schema outside 1..2 yields null, so no functions URL is chosen from it.
        if (schema !in 1..2) return null
        // Example: two entries with priority 5 and weights 1 and 3 pick the second; equal priority
        // and weight fall back to the earlier index.
        return transports
            .withIndex()
            .filter { (_, transport) ->
                transport.enabled &&
                    transport.type == "cps-yandex-functions-https" &&
                    transport.isValidFunctionsUrl()
            }
            .sortedWith(
                compareByDescending<IndexedValue<ProvisioningTransport>> { it.value.priority }
                    .thenByDescending { it.value.weight }
                    .thenBy { it.index }
            )
            .firstOrNull()
            ?.value
            ?.url
    }

    fun selectHysteria2(): HysteriaEndpoint? {
        // Hysteria2 needs schema 2 exactly.
        if (schema != 2) return null
        val transport = transports
            .withIndex()
            .filter { (_, transport) ->
                transport.enabled &&
                    transport.type == "hysteria2" &&
                    transport.isValidHysteria2()
            }
            .sortedWith(
                compareByDescending<IndexedValue<ProvisioningTransport>> { it.value.priority }
                    .thenByDescending { it.value.weight }
                    .thenBy { it.index }
            )
            .firstOrNull()
            ?.value
            ?: return null

        return HysteriaEndpoint(server = transport.server, sni = transport.sni)
    }
}
