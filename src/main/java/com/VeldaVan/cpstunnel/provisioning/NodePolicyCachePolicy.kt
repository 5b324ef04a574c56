package com.VeldaVan.cpstunnel.provisioning

object NodePolicyCachePolicy {
    /** An older revision never replaces the cached policy; the same one may refresh it. */
    fun shouldAccept(currentRevision: Long?, newRevision: Long): Boolean =
        newRevision > 0L && (currentRevision == null || newRevision >= currentRevision)
}
