package com.VeldaVan.cpstunnel.vpn

import java.util.concurrent.ConcurrentHashMap

/** Tracks the validated state of each network separately. */
class NetworkValidationChangeTracker<K> {
    /**
     * The first observe for a key reports a change, since put returns null. After remove it
     * reports a change again.
     */
    private val states = ConcurrentHashMap<K, Boolean>()

    /** Returns true only when this network's validated state changed. */
    fun observe(key: K, validated: Boolean): Boolean = states.put(key, validated) != validated

    fun remove(key: K) {
        states.remove(key)
    }

    fun clear() {
        states.clear()
    }
}
