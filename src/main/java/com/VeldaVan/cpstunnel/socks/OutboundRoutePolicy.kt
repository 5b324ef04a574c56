package com.VeldaVan.cpstunnel.socks

import com.VeldaVan.cpstunnel.exclusions.DomainExclusionPolicy
import com.VeldaVan.cpstunnel.exclusions.IpPrefixPolicy
import com.VeldaVan.cpstunnel.protocol.Endpoint

/**
 * Thread-safe owner of the bypass decisions.
 *
 * The policy keeps both matchers behind one immutable volatile state reference: readers
 * observe either the old pair of matchers or the new pair, never a torn update of one
 * without the other.
 */
class OutboundRoutePolicy(
    initialDomains: DomainExclusionPolicy,
    initialPrefixes: IpPrefixPolicy = IpPrefixPolicy(emptyList()),
) {
    private data class State(
        val domains: DomainExclusionPolicy,
        val prefixes: IpPrefixPolicy,
    )

    @Volatile
    private var state = State(initialDomains, initialPrefixes)

    fun update(
        nextDomains: DomainExclusionPolicy,
        nextPrefixes: IpPrefixPolicy = state.prefixes,
    ) {
        state = State(nextDomains, nextPrefixes)
    }

    fun matchingBypassRule(endpoint: Endpoint): String? {
        val snapshot = state
        return snapshot.domains.matchingRule(endpoint.host)
            ?: snapshot.prefixes.matchingRule(endpoint.host)
    }

    fun shouldBypass(endpoint: Endpoint): Boolean = matchingBypassRule(endpoint) != null
}
