/*
 * Converts node policies to and from JSON text, and builds the UTF-8 request body that asks for a
 * mode or a preferred node. The encode method writes every field of the policy. The decode method
 * checks the revision, drops unusable entries and fills in defaults, and it reports each problem
 * as an IOException. A capacity of null is left out when encoding and read back as null when
 * decoding.
 */
package com.VeldaVan.cpstunnel.provisioning

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

object NodePolicyCodec {
    fun request(mode: String?, preferredNodeId: String?): ByteArray {
        val body = JSONObject()
        // The mode is trimmed and kept only if it exactly matches one of the three values, so "
        // manual " is sent as "manual", while "Manual" or null leaves out the key.
        mode?.trim()?.takeIf { it == "automatic" || it == "automatic_ru" || it == "manual" }?.let { body.put("mode", it) }
        // A null or blank id leaves out the key, so if both arguments are dropped the body is just
        // "{}".
        preferredNodeId?.trim()?.takeIf(String::isNotEmpty)?.let { body.put("preferred_node_id", it) }
        return body.toString().toByteArray(Charsets.UTF_8)
    }

    fun encode(policy: NodePolicy): String {
        val root = JSONObject()
        root.put("revision", policy.revision)
        root.put("can_select_node", policy.canSelectNode)
        root.put("yandex_fallback_allowed", policy.yandexFallbackAllowed)
        root.put("mode", policy.mode)
        root.put("preferred_node_id", policy.preferredNodeId)
        root.put("assigned_node_id", policy.assignedNodeId)
        val nodes = JSONArray()
        policy.nodes.forEach { node ->
            nodes.put(JSONObject().apply {
                put("id", node.id)
                put("name", node.name)
                put("region", node.region)
                put("server", node.server)
                put("public_ip", node.publicIp)
                put("sni", node.sni)
                put("status", node.status)
                put("selectable", node.selectable)
                put("is_russia", node.isRussia)
                put("active_sessions", node.activeSessions)
                node.capacity?.let { put("capacity", it) }
                put("load_percent", node.loadPercent)
            })
        }
        root.put("nodes", nodes)
        val fallback = JSONArray()
        policy.fallback.forEach { fallback.put(it) }
        root.put("fallback", fallback)
        return root.toString()
    }

    fun decode(raw: String): NodePolicy {
        // Any parse failure is wrapped in an IOException, so callers only need to handle one
        // exception type.
        val root = try { JSONObject(raw) } catch (error: Throwable) { throw IOException("Invalid node policy JSON", error) }
        val revision = root.optLong("revision", 0L)
        // A missing or non-numeric revision reads as 0 and is rejected, so the revision must be at
        // least 1.
        if (revision <= 0L) throw IOException("Invalid node policy revision")
        val rawNodes = root.optJSONArray("nodes") ?: throw IOException("Node policy has no nodes")
        val nodes = buildList {
            for (index in 0 until rawNodes.length()) {
                // Entries that are not objects are skipped without an error.
                val item = rawNodes.optJSONObject(index) ?: continue
                val id = item.optString("id").trim()
                val server = item.optString("server").trim()
                val sni = item.optString("sni").trim()
                // A node is kept only if its trimmed id, server and sni are all non-blank; the
                // other text fields default to empty.
                if (id.isBlank() || server.isBlank() || sni.isBlank()) continue
                // Negative session counts become 0. The capacity is null when it is missing, JSON
                // null, or 0 or less. The load is clamped, so 150 becomes 100 and -5 becomes 0.
                add(NodePolicyNode(id, item.optString("name").trim(), item.optString("region").trim(), server, sni, item.optString("status").trim(),
                    item.optBoolean("selectable", false), item.optBoolean("is_russia", false), item.optInt("active_sessions", 0).coerceAtLeast(0), if (item.has("capacity") && !item.isNull("capacity")) item.optInt("capacity").takeIf { it > 0 } else null,
                    item.optInt("load_percent", 0).coerceIn(0, 100), item.optString("public_ip").trim()))
            }
        }
        // This fails only when every entry was filtered out, even if the source array had items.
        if (nodes.isEmpty()) throw IOException("Node policy has no usable nodes")
        val rawFallback = root.optJSONArray("fallback") ?: JSONArray()
        // The fallback list is optional, and blank strings in it are dropped.
        val fallback = buildList { for (index in 0 until rawFallback.length()) rawFallback.optString(index).trim().takeIf(String::isNotEmpty)?.let(::add) }
        // Defaults when a key is missing: node selection is off, the fallback is allowed, and a
        // blank mode becomes "automatic".
        return NodePolicy(revision, root.optBoolean("can_select_node", false), root.optBoolean("yandex_fallback_allowed", true), root.optString("mode", "automatic").ifBlank { "automatic" }, root.optString("preferred_node_id").trim(), root.optString("assigned_node_id").trim(), nodes, fallback)
    }
}
