/*
 * Builds the server-picker state from a NodePolicy and the active node id: it resolves which node
 * counts as current, derives its address and labels, and lists the choices. The list puts
 * automatic entries first, then selectable foreign nodes, then a separator followed by selectable
 * Russian nodes. A null policy yields a placeholder state with no options and selection disabled.
 */
package com.VeldaVan.cpstunnel.provisioning

object NodeCountryUiLogic {
    fun state(policy: NodePolicy?, activeNodeId: String?): NodeCountryUiState {
        if (policy == null) {
            return NodeCountryUiState(
                currentName = "—",
                modeLabel = "Обновляю доступ…",
                displayLabel = "Авто: —",
                selectionHelp = "Получаю список доступных серверов. Попробуйте ещё раз через несколько секунд.",
                canSelect = false,
                options = emptyList()
            )
        }

        val nodesById = policy.nodes.associateBy { it.id }
        // Resolution order: a non-blank active id that exists in the policy, then the preferred id
        // only in manual mode, then any non-blank assigned id. The assigned id is not checked
        // against the node list, so current can still be null and the name falls back to "—".
        val effectiveNodeId = activeNodeId?.takeIf { it.isNotBlank() && it in nodesById }
            ?: policy.preferredNodeId.takeIf { policy.mode == "manual" && it.isNotBlank() && it in nodesById }
            ?: policy.assignedNodeId.takeIf { it.isNotBlank() }
        val current = effectiveNodeId?.let { nodesById[it] }
        val currentName = current?.let(::nodeLabel) ?: "—"
        // A non-blank public IP wins; otherwise the server string is reduced to an IP literal, and
        // a hostname gives an empty address.
        val currentAddress = current?.publicIp?.ifBlank { null }
            ?: current?.server?.let(::ipLiteralFromServer).orEmpty()
        val modeLabel = when (policy.mode) {
            "manual" -> "Вручную"
            "automatic_ru" -> "Авто РФ"
            else -> "Авто"
        }

        val foreignNodes = policy.nodes.filter { !it.isRussia && it.selectable }
        val russianNodes = policy.nodes.filter { it.isRussia && it.selectable }

        // The list is empty only when node selection is disallowed and no Russian node exists.
        // With any Russian node present, the entries are built even if canSelectNode is false.
        val options = if (!policy.canSelectNode && !policy.nodes.any { it.isRussia }) {
            emptyList()
        } else {
            buildList {
                // Automatic entries depend on any node of that kind, selectable or not. Node rows
                // and the separator need selectable nodes.
                if (policy.nodes.any { !it.isRussia }) {
                    add(
                        NodeCountryOption(
                            mode = "automatic",
                            nodeId = null,
                            title = "Авто",
                            description = "Автоматически: лучший доступный зарубежный узел",
                            selected = policy.mode == "automatic"
                        )
                    )
                }
                if (policy.nodes.any { it.isRussia }) {
                    add(
                        NodeCountryOption(
                            mode = "automatic_ru",
                            nodeId = null,
                            title = "Авто РФ",
                            description = "Автоматически: лучший доступный РФ-сервер",
                            selected = policy.mode == "automatic_ru"
                        )
                    )
                }
                foreignNodes.forEach { node ->
                    add(nodeOption(policy, node, activeNodeId))
                }
                if (russianNodes.isNotEmpty()) {
                    add(
                        NodeCountryOption(
                            mode = "separator",
                            nodeId = null,
                            title = "──── РФ ────",
                            description = "",
                            selected = false,
                            isSeparator = true
                        )
                    )
                    russianNodes.forEach { node ->
                        add(nodeOption(policy, node, activeNodeId))
                    }
                }
            }
        }

        // The separator is only added before at least one Russian node, so any entry here means a
        // real choice. For example, canSelectNode false plus one unselectable Russian node yields
        // only the automatic РФ entry, and canSelect is true.
        val canSelect = options.any { !it.isSeparator }

        val displayLabel = if (policy.mode == "manual") {
            currentName
        } else {
            "Авто: $currentName"
        }
        val selectionHelp = if (!canSelect) {
            "Сейчас сервер выбирается автоматически. Ручной выбор серверов доступен на платном тарифе. Пополните баланс — после перехода на платный тариф сможете выбирать доступные серверы."
        } else {
            ""
        }

        return NodeCountryUiState(
            currentName = currentName,
            currentAddress = currentAddress,
            modeLabel = modeLabel,
            displayLabel = displayLabel,
            selectionHelp = selectionHelp,
            canSelect = canSelect,
            options = options
        )
    }

    private fun nodeOption(
        policy: NodePolicy,
        node: NodePolicyNode,
        activeNodeId: String?
    ): NodeCountryOption {
        val title = nodeLabel(node)
        // Produces text such as "region · status · CPU ~30 сек 42%". Region falls back to id, and
        // a blank status is skipped.
        val description = buildString {
            append(node.region.ifBlank { node.id })
            if (node.status.isNotBlank()) {
                append(" · ").append(node.status)
            }
            append(" · CPU ~30 сек ")
            // The load is clamped, so 140 shows as 100% and -5 as 0%.
            append(node.loadPercent.coerceIn(0, 100)).append('%')
        }
        // A non-blank active id overrides the preferred id. Either way, a row is marked only in
        // manual mode.
        val selected = when {
            !activeNodeId.isNullOrBlank() -> activeNodeId == node.id
            else -> policy.preferredNodeId == node.id
        } && policy.mode == "manual"
        return NodeCountryOption(
            mode = "manual",
            nodeId = node.id,
            title = title,
            description = description,
            selected = selected
        )
    }

    /**
     * Falls back from name to region to id.
     */
    private fun nodeLabel(node: NodePolicyNode): String =
        node.name.ifBlank { node.region.ifBlank { node.id } }

    private fun ipLiteralFromServer(server: String): String {
        val trimmed = server.trim()
        if (trimmed.isBlank()) return ""
        val host = when {
            trimmed.startsWith("[") -> trimmed.substringAfter('[').substringBefore(']')
            trimmed.count { it == ':' } == 1 -> trimmed.substringBeforeLast(':')
            else -> trimmed
        }
        val ipv4Parts = host.split('.')
        // A non-numeric part parses to null, which is outside the range, so "a.b.c.d" fails here.
        if (ipv4Parts.size == 4 && ipv4Parts.all { it.toIntOrNull() in 0..255 }) {
            return host
        }
        // Only the character set is checked, not the IPv6 structure.
        if (host.contains(':') && host.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' || it == ':' || it == '.' }) {
            return host
        }
        return ""
    }
}
