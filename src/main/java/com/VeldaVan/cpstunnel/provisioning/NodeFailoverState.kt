package com.VeldaVan.cpstunnel.provisioning

data class NodeFailoverState(
    val activeNodeId: String?,
    val preferredProbeSuccesses: Int = 0
)
