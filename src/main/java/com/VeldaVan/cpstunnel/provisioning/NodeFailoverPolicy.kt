/*
 * Tracks the active node across failures and recovery probes. start takes the first entry of
 * hysteriaCandidates(), and each loss moves one position down that list until it runs out,
 * yielding null. The preferred node must probe successfully twice in a row before it becomes
 * active again.
 */
package com.VeldaVan.cpstunnel.provisioning

object NodeFailoverPolicy {
    private const val REQUIRED_PREFERRED_SUCCESSES = 2

    fun start(policy: NodePolicy): NodeFailoverState =
        NodeFailoverState(activeNodeId = policy.hysteriaCandidates().firstOrNull()?.id)

    fun afterNodeLoss(policy: NodePolicy, state: NodeFailoverState): NodeFailoverState {
        val candidates = policy.hysteriaCandidates()
        val currentIndex = candidates.indexOfFirst { it.id == state.activeNodeId }
        val next = when {
            candidates.isEmpty() -> null
            // An active id missing from the list, or a null one, restarts at the first candidate.
            // With candidates [a,b,c], losing b gives c, and losing c gives null.
            currentIndex < 0 -> candidates.first().id
            currentIndex + 1 < candidates.size -> candidates[currentIndex + 1].id
            else -> null
        }
        return NodeFailoverState(activeNodeId = next)
    }

    fun onPreferredProbe(policy: NodePolicy, state: NodeFailoverState, success: Boolean): NodeFailoverState =
        onPreferredProbe(state, success, policy.preferredNode()?.id)

    fun onPreferredProbe(
        state: NodeFailoverState,
        success: Boolean,
        preferredNodeId: String? = null
    ): NodeFailoverState {
        if (!success) {
            // Any failure resets the streak, so successes must be consecutive.
            return state.copy(preferredProbeSuccesses = 0)
        }
        val successes = state.preferredProbeSuccesses + 1
        val preferredId = preferredNodeId?.takeIf { it.isNotBlank() }
        // A count going from 0 to 1 is just stored. Going from 1 to 2 switches to the preferred
        // node in a new state built only from its id. Without a preferred id the count keeps
        // rising and nothing switches.
        return if (successes >= REQUIRED_PREFERRED_SUCCESSES && preferredId != null) {
            NodeFailoverState(activeNodeId = preferredId)
        } else {
            state.copy(preferredProbeSuccesses = successes)
        }
    }
}
