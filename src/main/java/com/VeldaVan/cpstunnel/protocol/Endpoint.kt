package com.VeldaVan.cpstunnel.protocol

data class Endpoint(val host: String, val port: Int)
