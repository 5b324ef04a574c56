/*
 * Builds an AccountDevices value from a JSON object holding a device limit and a devices array,
 * turning each object entry into one AccountDevice in array order.
 */
package com.VeldaVan.cpstunnel.billing

import org.json.JSONObject

data class AccountDevices(
    val limit: Int,
    val devices: List<AccountDevice>,
) {
    companion object {
        fun parse(json: JSONObject): AccountDevices {
            val arr = json.optJSONArray("devices")
            val items = buildList {
                // A missing devices array gives an empty list, not an error.
                if (arr != null) for (index in 0 until arr.length()) {
                    // Entries that are not objects are skipped, so list positions can differ from
                    // array positions.
                    val item = arr.optJSONObject(index) ?: continue
                    // Per-device traffic counters for the current month; missing object means zeros.
                    val traffic = item.optJSONObject("month") ?: JSONObject()
                    // getLong throws when id is absent or not numeric, which aborts the whole
                    // parse; every other field uses an opt getter defaulting to an empty string,
                    // false or 0.
                    add(AccountDevice(
                        id = item.getLong("id"),
                        name = item.optString("name"), model = item.optString("model"), platform = item.optString("platform"),
                        version = item.optString("client_version"), current = item.optBoolean("is_current"), online = item.optBoolean("online"),
                        lastSeen = item.optString("last_seen_at"), transport = item.optString("last_transport"), node = item.optString("last_node_name"),
                        directRx = traffic.optLong("direct_rx"), directTx = traffic.optLong("direct_tx"),
                        relayRx = traffic.optLong("relay_rx"), relayTx = traffic.optLong("relay_tx"),
                    ))
                }
            }
            // A missing limit becomes 0.
            return AccountDevices(limit = json.optInt("limit"), devices = items)
        }
    }
}
