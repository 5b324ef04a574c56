/*
 * Runs one routing session as a state machine holding a phase, an active route and at most one
 * pending candidate. A session starts with beginSession, can take a first route through
 * activateInitial, and changes routes via beginCandidate, whose ticket goes back to candidateReady
 * or candidateFailed. Changes that should void pending work bump transitionGeneration, so tickets
 * from an earlier attempt, session or stop no longer match. Every state-changing method and
 * accepts is synchronized on the engine instance.
 */
package com.VeldaVan.cpstunnel.vpn

class RouteEngine {
    var phase: RoutePhase = RoutePhase.DISCONNECTED
        private set
    var active: RouteTarget? = null
        private set
    var candidate: RouteTarget? = null
        private set
    var lastCandidateError: String? = null
        private set

    private var sessionGeneration = 0L
    private var transitionGeneration = 0L
    /**
     * True from beginStop until completeStop or a new session; while set, every ticket is rejected
     * and activeFailed does nothing.
     */
    private var stopping = false

    @Synchronized
    fun beginSession(generation: Long) {
        require(generation > 0L) { "session generation must be positive" }
        sessionGeneration = generation
        transitionGeneration = 0L
        active = null
        candidate = null
        lastCandidateError = null
        stopping = false
        phase = RoutePhase.CONNECTING
    }

    @Synchronized
    fun activateInitial(target: RouteTarget) {
        check(!stopping && phase != RoutePhase.DISCONNECTED) { "session is not active" }
        active = target
        candidate = null
        lastCandidateError = null
        phase = RoutePhase.CONNECTED
    }

    @Synchronized
    fun beginCandidate(target: RouteTarget): RouteCandidateTicket {
        check(!stopping && phase != RoutePhase.DISCONNECTED) { "session is stopping" }
        transitionGeneration += 1L
        candidate = target
        lastCandidateError = null
        // Any active route stays in place during the attempt; the phase is RECOVERING then,
        // otherwise CONNECTING.
        phase = if (active == null) RoutePhase.CONNECTING else RoutePhase.RECOVERING
        return RouteCandidateTicket(
            sessionGeneration = sessionGeneration,
            transitionGeneration = transitionGeneration,
            target = target,
        )
    }

    @Synchronized
    fun candidateFailed(ticket: RouteCandidateTicket, reason: String): Boolean {
        if (!isCurrent(ticket)) return false
        candidate = null
        lastCandidateError = reason.take(320)
        // A failed candidate leaves the existing active route in use.
        phase = if (active == null) RoutePhase.CONNECTING else RoutePhase.CONNECTED
        return true
    }

    @Synchronized
    fun candidateReady(ticket: RouteCandidateTicket): RouteSwap? {
        if (!isCurrent(ticket)) return null
        val previous = active
        active = ticket.target
        candidate = null
        lastCandidateError = null
        phase = RoutePhase.CONNECTED
        return RouteSwap(previous = previous, active = ticket.target)
    }

    @Synchronized
    fun activeFailed(target: RouteTarget? = active): Boolean {
        if (stopping || target == null || active != target) return false
        active = null
        candidate = null
        // Bumping the generation also voids the ticket of a candidate that was pending.
        transitionGeneration += 1L
        phase = RoutePhase.RECOVERING
        return true
    }

    @Synchronized
    fun beginStop() {
        stopping = true
        transitionGeneration += 1L
        candidate = null
        phase = RoutePhase.STOPPING
    }

    @Synchronized
    fun completeStop() {
        // The bump keeps pre-stop tickets rejected once stopping is cleared.
        transitionGeneration += 1L
        candidate = null
        active = null
        stopping = false
        phase = RoutePhase.DISCONNECTED
    }

    @Synchronized
    fun accepts(ticket: RouteCandidateTicket): Boolean = isCurrent(ticket)

    // A ticket is current only for the same session, the latest transition and the pending candidate.
    private fun isCurrent(ticket: RouteCandidateTicket): Boolean =
        !stopping &&
            ticket.sessionGeneration == sessionGeneration &&
            ticket.transitionGeneration == transitionGeneration &&
            candidate == ticket.target
}
