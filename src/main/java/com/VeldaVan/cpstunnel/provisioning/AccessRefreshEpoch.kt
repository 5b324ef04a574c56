/*
 * Tracks which refreshes are still owed after access changes. A generation counter keeps a refresh
 * that started under an older ticket from clearing flags set by a newer change. Every member
 * synchronizes on the instance.
 */
package com.VeldaVan.cpstunnel.provisioning

class AccessRefreshEpoch {
    data class Ticket internal constructor(val generation: Long)

    private var generation = 0L
    private var accountPending = false
    private var nodePolicyPending = false

    @Synchronized
    fun markAccessChanged(): Ticket {
        generation += 1L
        accountPending = true
        nodePolicyPending = true
        return Ticket(generation)
    }

    @Synchronized
    fun currentTicket(): Ticket = Ticket(generation)

    @Synchronized
    fun isCurrent(ticket: Ticket): Boolean = ticket.generation == generation

    @Synchronized
    fun needsAccountRefresh(): Boolean = accountPending

    @Synchronized
    fun needsNodePolicyRefresh(): Boolean = nodePolicyPending

    @Synchronized
    fun hasPendingRefresh(): Boolean = accountPending || nodePolicyPending

    @Synchronized
    fun markAccountSuccess(ticket: Ticket): Boolean {
        // For example, a refresh holding ticket 1 may finish after a second markAccessChanged has
        // raised the generation to 2. It gets false here, and accountPending stays true.
        if (!isCurrent(ticket)) return false
        accountPending = false
        return true
    }

    @Synchronized
    fun markNodePolicySuccess(ticket: Ticket): Boolean {
        if (!isCurrent(ticket)) return false
        nodePolicyPending = false
        return true
    }
}
