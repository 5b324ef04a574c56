/*
 * Holds one published client release: version, expected SHA-256, size, mandatory flag and download
 * locations.
 */
package com.VeldaVan.cpstunnel.updates

data class ClientUpdateRelease(
  val releaseId: Long,
  val versionCode: Long,
  val versionName: String,
  val sha256: String,
  val sizeBytes: Long,
  val mandatory: Boolean,
  val notes: String,
  val publishedAt: String,
  val downloadUrl: String,
  val downloadUrls: List<String> = emptyList(),
)
