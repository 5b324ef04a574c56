/*
 * Carries a device-link code together with the service address to use.
 */
package com.VeldaVan.cpstunnel.device

data class DeviceLinkApproval(val code: String, val serviceUrl: String)
