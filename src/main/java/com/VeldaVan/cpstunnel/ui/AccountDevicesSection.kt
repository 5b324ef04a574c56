/*
 * Shows the account's devices as a collapsible card, with rename and detach dialogs for each
 * device. Two clients are built: a direct one from serviceUrl and an optional relay one from
 * functionUrl. Both go, together with the shared useRelay flag, to fetchAccountDevices for loading
 * and to performAccountDeviceAction for changes. All UI state is remembered per token, so a new
 * token starts from an empty list. Loading runs in a LaunchedEffect keyed on a revision counter.
 * The refresh button and each successful action increment that counter to reload the list.
 */
package com.VeldaVan.cpstunnel.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.VeldaVan.cpstunnel.billing.AccountDevice
import com.VeldaVan.cpstunnel.billing.AccountDevices
import com.VeldaVan.cpstunnel.transport.OkHttpFunctionsClient
import com.VeldaVan.cpstunnel.ui.theme.BrandBorder
import com.VeldaVan.cpstunnel.ui.theme.BrandCyan
import com.VeldaVan.cpstunnel.ui.theme.BrandSurfaceSoft
import com.VeldaVan.cpstunnel.ui.theme.BrandText
import com.VeldaVan.cpstunnel.ui.theme.BrandTextSecondary
import com.VeldaVan.cpstunnel.vpn.TunnelTraffic

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AccountDevicesSection(
    serviceUrl: String,
    functionUrl: String,
    token: String,
    onCurrentDetached: () -> Unit,
) {
    // The client is rebuilt whenever serviceUrl or token changes, because both are remember keys.
    val direct = remember(serviceUrl, token) {
        OkHttpFunctionsClient(serviceUrl, token, true)
    }
    // A blank or whitespace-only functionUrl gives null, for example "  " trims to "" and becomes
    // null. In that case only the direct client exists.
    val relay = remember<OkHttpFunctionsClient?>(functionUrl, token) {
        functionUrl.trim().takeIf(String::isNotEmpty)?.let { OkHttpFunctionsClient(it, token) }
    }
    // onDispose runs with the old instances when either client is replaced, and again when the
    // section leaves composition. This closes every client that was created.
    DisposableEffect(direct, relay) {
        onDispose {
            direct.close()
            relay?.close()
        }
    }
    // Every state holder is keyed on token, so a token change drops the list, the expansion flags,
    // open dialogs and errors. useRelay lives across reloads for the same token and is passed by
    // reference, so the fetch and action helpers both see the same flag.
    val devices = remember(token) { mutableStateOf<AccountDevices?>(null) }
    val expanded = remember(token) { mutableStateOf(false) }
    val expandedDevices = remember(token) { mutableStateMapOf<Long, Boolean>() }
    val busy = remember(token) { mutableStateOf(false) }
    val error = remember(token) { mutableStateOf("") }
    val useRelay = remember(token) { mutableStateOf(false) }
    // This counter exists only to key the loading effect. Incrementing it restarts the load.
    val revision = remember(token) { mutableIntStateOf(0) }
    val editing = remember(token) { mutableStateOf<AccountDevice?>(null) }
    val detaching = remember(token) { mutableStateOf<AccountDevice?>(null) }
    val newName = remember(token) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The effect runs on first composition, when a client changes, and on each revision bump. A
    // restart cancels the run still in flight.
    LaunchedEffect(direct, relay, revision.intValue) {
        busy.value = true
        error.value = ""
        try {
            devices.value = withContext(Dispatchers.IO) {
                fetchAccountDevices(direct, relay, useRelay)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            error.value = "Не удалось загрузить устройства. Попробуйте обновить."
        } finally {
            busy.value = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Card(
            Modifier
                .fillMaxWidth()
                .clickable { expanded.value = !expanded.value },
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = BrandSurfaceSoft),
            border = BorderStroke(1.dp, BrandBorder.copy(alpha = .92f)),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count appears only after a load has succeeded at least once.
                Text(
                    devices.value?.let { "Устройства · ${it.devices.size}" } ?: "Устройства",
                    Modifier.weight(1f),
                    color = BrandText,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The header spinner shows only while collapsed, because the expanded view shows a
                // linear bar instead.
                if (busy.value && !expanded.value) {
                    CircularProgressIndicator(
                        Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = BrandCyan,
                    )
                    Spacer(Modifier.width(10.dp))
                }
                Text(
                    if (expanded.value) "⌃" else "⌄",
                    color = BrandCyan,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        if (expanded.value) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Refresh is disabled while busy, so taps cannot keep restarting a running load or
                // race an action.
                TextButton(onClick = { revision.intValue++ }, enabled = !busy.value) { Text("Обновить") }
            }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            Text("Трафик за текущий месяц.", style = MaterialTheme.typography.bodySmall)
            // A null list, before the first success or after a failed first load, draws no device
            // cards.
            devices.value?.devices?.forEach { device ->
                val isExpanded = expandedDevices[device.id] == true
                // The total adds the direct and relay bytes in both directions. The detail line
                // below shows only the direct pair, so the total can be larger than that line.
                val total = device.directRx + device.directTx + device.relayRx + device.relayTx
                Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = BrandSurfaceSoft.copy(alpha = .9f)),
                    border = BorderStroke(1.dp, BrandBorder.copy(alpha = .82f)),
                ) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { expandedDevices[device.id] = !isExpanded }
                                .padding(vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The title falls back from name to model, then to a generic label.
                            Text(
                                device.name.ifBlank { device.model.ifBlank { "Устройство" } },
                                Modifier.weight(1f),
                                color = BrandText,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                "${TunnelTraffic.formatBytes(total)}  ${if (isExpanded) "⌃" else "⌄"}",
                                color = BrandCyan,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (isExpanded) {
                            HorizontalDivider()
                            if (device.current) Text("Это устройство", color = BrandCyan, style = MaterialTheme.typography.labelSmall)
                            // Blank parts are filtered out before joining. The version part is
                            // never blank because of its prefix. For example, model "A1" with a
                            // blank platform and version "2" gives "A1 · CPS 2".
                            Text(listOf(device.model, device.platform, "CPS ${device.version}").filter { it.isNotBlank() }.joinToString(" · "), color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                            // lastSeen is parsed as an ISO offset timestamp and shown in the
                            // device's local zone. If parsing fails, the raw string is shown, and
                            // a blank value is replaced with a no-data label below.
                            val seen = runCatching {
                                OffsetDateTime.parse(device.lastSeen)
                                    .atZoneSameInstant(ZoneId.systemDefault())
                                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
                            }.getOrDefault(device.lastSeen)
                            Text(if (device.online) "В сети" else "Не подключено · ${seen.ifBlank { "нет данных" }}", style = MaterialTheme.typography.bodySmall)
                            // This line shows only when transport is set and is not "relay". A
                            // non-blank node is appended after " · ".
                            if (device.transport.isNotBlank() && device.transport != "relay") Text("VPN${device.node.takeIf(String::isNotBlank)?.let { " · $it" }.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                            Text("VPN: ↓ ${TunnelTraffic.formatBytes(device.directRx)} · ↑ ${TunnelTraffic.formatBytes(device.directTx)}", style = MaterialTheme.typography.bodySmall)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The name field is prefilled with the device's current name,
                                // which may be blank.
                                TextButton(onClick = {
                                    editing.value = device
                                    newName.value = device.name
                                }, enabled = !busy.value) { Text("Переименовать") }
                                TextButton(onClick = { detaching.value = device }, enabled = !busy.value) { Text("Отвязать") }
                            }
                        }
                    }
                }
            }
        }
    }
    // While busy, dismissing is ignored so the dialog stays open until the request ends. Input is
    // capped at 80 characters, and Save needs non-blank text. The name is trimmed before it is
    // sent.
    editing.value?.let { device ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) editing.value = null },
            title = { Text("Переименовать устройство") },
            text = { OutlinedTextField(newName.value, { newName.value = it.take(80) }, label = { Text("Название") }, singleLine = true) },
            confirmButton = {
                TextButton(
                    onClick = {
                        deviceAction(onCurrentDetached, scope, detaching, busy, error, relay, direct, useRelay, editing, devices, revision, device, newName.value.trim())
                    },
                    enabled = !busy.value && newName.value.isNotBlank(),
                ) { Text("Сохранить") }
            },
            dismissButton = { TextButton({ editing.value = null }, enabled = !busy.value) { Text("Отмена") } },
        )
    }
    // Confirming passes a null name, which deviceAction treats as a detach rather than a rename.
    detaching.value?.let { device ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) detaching.value = null },
            title = { Text("Отвязать ${device.name}?") },
            text = { Text(if (device.current) "Это устройство будет отключено от аккаунта." else "Устройство потеряет доступ к аккаунту.") },
            confirmButton = { TextButton({ deviceAction(onCurrentDetached, scope, detaching, busy, error, relay, direct, useRelay, editing, devices, revision, device, null) }, enabled = !busy.value) { Text("Отвязать") } },
            dismissButton = { TextButton({ detaching.value = null }, enabled = !busy.value) { Text("Отмена") } },
        )
    }
}

/**
 * A null name means detach and a non-null name means rename to that value. The helper flips busy
 * and error itself and chooses how to finish after success.
 */
private fun deviceAction(
    onCurrentDetached: () -> Unit,
    scope: CoroutineScope,
    detaching: MutableState<AccountDevice?>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    relay: OkHttpFunctionsClient?,
    direct: OkHttpFunctionsClient,
    useRelay: MutableState<Boolean>,
    editing: MutableState<AccountDevice?>,
    devices: MutableState<AccountDevices?>,
    revision: MutableIntState,
    device: AccountDevice,
    name: String?,
) {
    // Detaching the current device is handed over to the caller.
    if (name == null && device.current) {
        // Detaching the current device makes no request here. The dialog closes, the callback runs
        // at once, and busy and the list are left untouched.
        detaching.value = null
        onCurrentDetached()
        return
    }
    // The job runs in the composition's scope, so it is cancelled if the section leaves
    // composition.
    scope.launch {
        busy.value = true
        error.value = ""
        try {
            withContext(Dispatchers.IO) {
                performAccountDeviceAction(relay, direct, device, name, useRelay)
            }
            // Both dialogs close only after the request succeeds. On failure they stay open and
            // the message appears in the expanded list, so the user can try again.
            editing.value = null
            detaching.value = null
            if (name == null && device.current) {
                devices.value = null
                onCurrentDetached()
            } else {
                // A successful rename or detach of another device bumps revision, which triggers a
                // fresh load of the list.
                revision.intValue++
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than reported as an action failure. finally still
            // resets busy.
            throw error
        } catch (_: Exception) {
            error.value = "Не удалось выполнить действие. Обновите список и повторите."
        } finally {
            busy.value = false
        }
    }
}
