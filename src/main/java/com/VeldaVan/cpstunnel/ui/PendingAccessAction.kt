package com.VeldaVan.cpstunnel.ui

/**
 * File-private, so only code in this file can name these actions.
 */
private enum class PendingAccessAction {
    EDIT,
    SCAN,
    GALLERY,
    REFRESH,
    PAIR,
    CHANGE_ACCOUNT
}
