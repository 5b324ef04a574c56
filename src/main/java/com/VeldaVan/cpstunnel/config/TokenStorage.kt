package com.VeldaVan.cpstunnel.config

/** Raw at-rest storage for the token envelope and the legacy token. */
internal interface TokenStorage {
    /** Encrypted envelope (secure preferences). Null when absent. */
    var envelope: String?

    /** Legacy token (legacy preferences). Null when absent. */
    var legacy: String?
}
