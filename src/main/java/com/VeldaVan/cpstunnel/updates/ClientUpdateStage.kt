/*
 * Names the phases of an update from idle through checks to the installer, plus an error phase.
 */
package com.VeldaVan.cpstunnel.updates

enum class ClientUpdateStage {
  IDLE,
  SELECTING_SOURCE,
  DOWNLOADING,
  VERIFYING_SHA256,
  VERIFYING_SIGNATURE,
  READY,
  OPENING_INSTALLER,
  ERROR,
}
