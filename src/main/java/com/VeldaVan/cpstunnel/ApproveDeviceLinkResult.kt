/*
 * Sends the approval's code to the control API, capturing any thrown failure in a Result.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.device.DeviceLinkApproval

internal fun MainActivity.approveDeviceLinkResult(
    token: String,
    approval: DeviceLinkApproval,
): Result<Unit> = runCatching {
    executeControlApi(token) { approveDeviceLink(approval.code) }
}
