/*
 * Outcomes the download policy picks for update file bytes.
 */
package com.VeldaVan.cpstunnel.updates

enum class ClientUpdateDownloadAction { START, RESUME, VERIFY, RESET, APPEND }
