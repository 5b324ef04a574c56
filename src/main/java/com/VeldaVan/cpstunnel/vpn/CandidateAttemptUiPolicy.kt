package com.VeldaVan.cpstunnel.vpn

/**
 * Keeps the user-visible state on the active carrier while candidates are attempted; without an
 * active carrier it shows the connecting state with the candidate's transport and message.
 */
internal object CandidateAttemptUiPolicy {
    /**
     * While a carrier is active, the user keeps seeing CONNECTED during candidate attempts.
     */
    fun status(hasActiveCarrier: Boolean): TunnelState.Status =
        if (hasActiveCarrier) TunnelState.Status.CONNECTED else TunnelState.Status.CONNECTING

    /**
     * A blank current transport falls back to the recovering one, even while a carrier is active.
     */
    fun transport(
        hasActiveCarrier: Boolean,
        currentTransport: String,
        recoveringTransport: String,
    ): String = if (hasActiveCarrier && currentTransport.isNotBlank()) {
        currentTransport
    } else {
        recoveringTransport
    }

    /**
     * A blank current message falls back to the candidate message, the same way as transport.
     */
    fun message(
        hasActiveCarrier: Boolean,
        currentMessage: String,
        candidateMessage: String,
    ): String = if (hasActiveCarrier && currentMessage.isNotBlank()) {
        currentMessage
    } else {
        candidateMessage
    }
}
