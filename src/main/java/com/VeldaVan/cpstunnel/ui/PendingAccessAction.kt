package com.VeldaVan.cpstunnel.ui

/**
 * Module-internal, so only the app's own code (TunnelScreen) can name these actions.
 */
internal enum class PendingAccessAction {
    EDIT,
    SCAN,
    GALLERY,
    REFRESH,
    PAIR,
    CHANGE_ACCOUNT
}
