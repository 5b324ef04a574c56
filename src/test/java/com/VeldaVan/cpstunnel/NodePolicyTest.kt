/*
 * Plain JVM tests of NodePolicy. They check the order of Hysteria candidates, mode and
 * manual-preference changes and their refusals, the node failover starts on, and the cache rule
 * that refuses an older revision.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.provisioning.NodeFailoverPolicy
import com.VeldaVan.cpstunnel.provisioning.NodePolicy
import com.VeldaVan.cpstunnel.provisioning.NodePolicyCachePolicy
import com.VeldaVan.cpstunnel.provisioning.NodePolicyNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NodePolicyTest {
    /**
     * Every node is "online", has its uppercased id as its name and shares one address; only the
     * Russia flag, load and selectability vary.
     */
    private fun node(id: String, ru: Boolean = false, load: Int = 0, selectable: Boolean = true) =
        NodePolicyNode(id, id.uppercase(), id, "127.0.0.1:443", "$id.test", "online", selectable, ru, loadPercent = load)

    /**
     * Base case: automatic mode, "de" assigned, "nl" as fallback, one Russian node and one node
     * that cannot be chosen.
     */
    private val policy = NodePolicy(
        revision = 3, canSelectNode = true, yandexFallbackAllowed = false, mode = "automatic",
        preferredNodeId = "", assignedNodeId = "de",
        nodes = listOf(node("de", load = 50), node("nl", load = 10), node("fi", load = 5), node("ru", ru = true), node("hidden", selectable = false)),
        fallback = listOf("nl"),
    )

    @Test
    fun candidatesGoAssignedThenFallbackThenSameClassByLoad() {
        // Trace: assigned "de", then fallback "nl", then the remaining non-Russian nodes by load,
        // "hidden" (0) before "fi" (5). "ru" is left out, and "hidden" stays in although it is not
        // selectable.
        assertEquals(listOf("de", "nl", "hidden", "fi"), policy.hysteriaCandidates().map { it.id })
        // In automatic_ru with nothing assigned, the candidates are fallback "nl" and then the
        // only Russian node.
        assertEquals(listOf("nl", "ru"), policy.withAutomaticMode("automatic_ru").copy(assignedNodeId = "").hysteriaCandidates().map { it.id })
        val manual = policy.withManualPreference("fi")
        assertEquals("manual", manual.mode)
        assertEquals("fi", manual.preferredNode()?.id)
        assertEquals("fi", NodeFailoverPolicy.start(manual).activeNodeId)
    }

    @Test
    fun refusedChangesThrow() {
        assertTrue(runCatching { policy.withManualPreference("hidden") }.isFailure)
        assertTrue(runCatching { policy.withManualPreference("missing") }.isFailure)
        assertTrue(runCatching { policy.copy(canSelectNode = false).withManualPreference("nl") }.isFailure)
        assertTrue(runCatching { policy.withAutomaticMode("manual") }.isFailure)
        // An assigned id that matches no node yields no preferred node rather than an error.
        assertNull(policy.copy(assignedNodeId = "gone").preferredNode())
    }

    @Test
    fun cacheNeverTakesAnOlderRevision() {
        // No cached revision accepts anything and an equal revision is accepted; only a lower one,
        // 4 against a cached 5, is refused.
        assertTrue(NodePolicyCachePolicy.shouldAccept(null, 1))
        assertTrue(NodePolicyCachePolicy.shouldAccept(4, 4))
        assertFalse(NodePolicyCachePolicy.shouldAccept(5, 4))
    }
}
