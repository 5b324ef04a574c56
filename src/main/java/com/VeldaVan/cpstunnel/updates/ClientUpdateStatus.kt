/*
 * Snapshot of update state: the known release, check and download flags, message and progress.
 */
package com.VeldaVan.cpstunnel.updates

data class ClientUpdateStatus(
  val release: ClientUpdateRelease? = null,
  val checking: Boolean = false,
  val downloading: Boolean = false,
  val message: String = "",
  val progress: ClientUpdateProgress? = null,
)
