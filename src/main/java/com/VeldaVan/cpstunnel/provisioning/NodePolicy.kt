package com.VeldaVan.cpstunnel.provisioning

/**
 * The server's node policy. effective is what the server reports it applied after a change; a
 * cached policy has none.
 */
data class NodePolicy(
    val revision: Long,
    val canSelectNode: Boolean,
    val yandexFallbackAllowed: Boolean,
    val mode: String,
    val preferredNodeId: String,
    val assignedNodeId: String,
    val nodes: List<NodePolicyNode>,
    val fallback: List<String>,
    val effective: Effective? = null
) {
    data class Effective(val selectionMode: String)

    /** The node chosen by hand in manual mode, else the node the server assigned. */
    fun preferredNode(): NodePolicyNode? {
        val id = preferredNodeId.takeIf { mode == "manual" && it.isNotBlank() } ?: assignedNodeId
        return nodes.firstOrNull { it.id == id }
    }

    /**
     * Nodes to try in order: the preferred node, then the fallback ids, then the other nodes of
     * the mode's class (Russian for automatic_ru, foreign otherwise) by ascending load.
     */
    fun hysteriaCandidates(): List<NodePolicyNode> {
        val byId = nodes.associateBy { it.id }
        val sameClass = nodes.filter { it.isRussia == (mode == "automatic_ru") }.sortedBy { it.loadPercent }
        return (listOfNotNull(preferredNode()) + fallback.mapNotNull(byId::get) + sameClass).distinctBy { it.id }
    }

    fun withManualPreference(nodeId: String): NodePolicy {
        val node = nodes.firstOrNull { it.id == nodeId } ?: throw IllegalArgumentException("Неизвестный сервер")
        require(canSelectNode && node.selectable) { "Этот сервер нельзя выбрать" }
        return copy(mode = "manual", preferredNodeId = nodeId, effective = null)
    }

    fun withAutomaticMode(mode: String): NodePolicy {
        require(mode == "automatic" || mode == "automatic_ru") { "Неизвестный режим выбора сервера" }
        return copy(mode = mode, preferredNodeId = "", effective = null)
    }
}
