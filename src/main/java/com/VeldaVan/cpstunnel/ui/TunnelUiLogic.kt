/*
 * Turns tunnel status, traffic snapshots and error text into the Russian labels, flags and orb
 * animation states the screen shows, and keeps no state of its own. The status mappers are
 * exhaustive `when` expressions over TunnelState.Status, so a new status will not compile until
 * each one handles it. Every path that matches or prints backend text first passes it through
 * providerNeutralText, so phrase checks must be written against the rewritten text. The
 * diagnostics builder reuses the status, elapsed-time, host and neutralizing helpers to assemble
 * one plain-text report.
 */
package com.VeldaVan.cpstunnel.ui

import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import com.VeldaVan.cpstunnel.config.ConnectionMode
import com.VeldaVan.cpstunnel.vpn.TunnelState
import com.VeldaVan.cpstunnel.vpn.TunnelTraffic
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TunnelUiLogic {
    /**
     * userFacingError searches for both constants as substrings, so a backend message that
     * contains either phrase anywhere is reduced to exactly that phrase.
     */
    const val QUOTA_EXCEEDED_MESSAGE: String = "Лимит трафика на этот месяц исчерпан"
    const val BALANCE_EXHAUSTED_MESSAGE: String = "Баланс закончился — пополните счёт"

    enum class OrbMotion { IDLE, CONNECTING, CONNECTED, STOPPING, ERROR }

    fun orbMotion(status: TunnelState.Status): OrbMotion = when (status) {
        TunnelState.Status.DISCONNECTED -> OrbMotion.IDLE
        TunnelState.Status.CONNECTING -> OrbMotion.CONNECTING
        TunnelState.Status.CONNECTED -> OrbMotion.CONNECTED
        TunnelState.Status.STOPPING -> OrbMotion.STOPPING
        TunnelState.Status.ERROR -> OrbMotion.ERROR
    }

    fun buttonText(status: TunnelState.Status): String = when (status) {
        TunnelState.Status.DISCONNECTED -> "Подключить"
        // While connecting, the button cancels the attempt, so its label differs from the one
        // shown in CONNECTED.
        TunnelState.Status.CONNECTING -> "Остановить"
        TunnelState.Status.CONNECTED -> "Отключить"
        TunnelState.Status.STOPPING -> "Остановка…"
        TunnelState.Status.ERROR -> "Повторить"
    }

    fun statusText(status: TunnelState.Status): String = when (status) {
        TunnelState.Status.DISCONNECTED -> "Отключено"
        TunnelState.Status.CONNECTING -> "Подключение…"
        TunnelState.Status.CONNECTED -> "Подключено"
        TunnelState.Status.STOPPING -> "Остановка…"
        TunnelState.Status.ERROR -> "Ошибка"
    }

    /**
     * Access settings stay locked while a tunnel is starting, up or stopping; only DISCONNECTED
     * and ERROR allow edits.
     */
    fun canEditAccess(status: TunnelState.Status): Boolean =
        status == TunnelState.Status.DISCONNECTED || status == TunnelState.Status.ERROR

    fun canReconnect(status: TunnelState.Status): Boolean =
        status == TunnelState.Status.CONNECTED

    // Only direct connections are offered, whatever was requested.
    fun normalizeConnectionModeForAccount(
        requested: ConnectionMode,
        account: AccountSnapshot?
    ): ConnectionMode = ConnectionMode.DIRECT_ONLY

    /**
     * Negative input clamps to zero, and hours show only when nonzero. For example, 3_725_000 ms
     * is 3725 s, which gives "01:02:05", while 65_000 ms gives "01:05". Hours are not capped, so
     * 360_000_000 ms prints "100:00:00".
     */
    fun elapsedText(elapsedMillis: Long): String {
        val seconds = elapsedMillis.coerceAtLeast(0) / 1000
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val remainder = seconds % 60
        return if (hours > 0) {
            "%02d:%02d:%02d".format(hours, minutes, remainder)
        } else {
            "%02d:%02d".format(minutes, remainder)
        }
    }

    /**
     * A trimmed token of 1 to 8 characters is hidden behind the same eight-dot mask, so the mask
     * does not reveal its length. Longer tokens keep four characters at each end, so
     * "abcd1234wxyz" becomes "abcd••••••••wxyz".
     */
    fun maskToken(token: String): String {
        val clean = token.trim()
        if (clean.isEmpty()) return ""
        if (clean.length <= 8) return "••••••••"
        return "${clean.take(4)}••••••••${clean.takeLast(4)}"
    }

    /**
     * Falls back to the trimmed input when parsing throws or yields no host. For example,
     * "example.org" without a scheme parses with a null host and is returned unchanged.
     */
    fun hostLabel(url: String): String = try {
        URI(url.trim()).host?.takeIf(String::isNotBlank) ?: url.trim()
    } catch (e: Throwable) {
        url.trim()
    }

    // Replaces backend provider names and endpoints with a neutral "VPN".
    fun providerNeutralText(text: String): String =
        text
            .replace(Regex("(?i)https?://functions\\.yandexcloud\\.net/[^\\s]*"), "VPN")
            .replace(
                Regex("(?i)Yandex\\s+(Billing|Cloud|Relay|Functions?(?:\\s+HTTPS)?)"),
                "VPN"
            )
            .replace(Regex("(?i)Yandex"), "VPN")
            .replace("Яндекс", "VPN", ignoreCase = true)
            .replace("Обход", "VPN", ignoreCase = true)
            .replace(Regex("(?i)\\bRelay\\b"), "VPN")

    /**
     * Quota is checked before balance, so a message containing both phrases yields the quota text.
     * Any other message is returned whole, only neutralized.
     */
    fun userFacingError(message: String): String {
        val cleanMessage = if (message.contains(QUOTA_EXCEEDED_MESSAGE)) {
            QUOTA_EXCEEDED_MESSAGE
        } else if (message.contains(BALANCE_EXHAUSTED_MESSAGE)) {
            BALANCE_EXHAUSTED_MESSAGE
        } else {
            message
        }
        return providerNeutralText(cleanMessage)
    }

    fun isCarrierAccessError(message: String): Boolean {
        // Phrases are matched against the neutralized, lowercased text; the bypass ones against the
        // raw lowercased message, since neutralizing rewrites «обход» to VPN.
        val lower = providerNeutralText(message).lowercase()
        val raw = message.lowercase()
        // One matching phrase is enough. The neutralized checks use lowercase "direct" and "vpn"
        // because lowercase() runs after neutralizing.
        return lower.contains("лимит direct закончился") ||
            raw.contains("лимит обхода закончился") ||
            lower.contains("недостаточно средств для direct") ||
            raw.contains("недостаточно средств для обхода") ||
            lower.contains("direct сейчас отключено сервером") ||
            raw.contains("обход сейчас недоступен") ||
            lower.contains("не удалось проверить доступ к vpn") ||
            lower.contains("данные о доступе устарели")
    }

    /**
     * Matching ignores case and runs after neutralizing, so these phrases are found wherever they
     * sit in a longer message.
     */
    fun shouldOfferTopUp(message: String): Boolean {
        val cleanMessage = providerNeutralText(message)
        return cleanMessage.contains("Недостаточно средств", ignoreCase = true) ||
            cleanMessage.contains("пополните баланс", ignoreCase = true)
    }

    /**
     * A receivedAt later than now clamps to zero and reads as just updated. For example, 59_999 ms
     * gives "только что", 150_000 ms gives 2 min, and 7_500_000 ms is 125 min, which integer
     * division shows as 2 h.
     */
    fun quotaFreshnessText(receivedAtMillis: Long, nowMillis: Long): String {
        val elapsed = (nowMillis - receivedAtMillis).coerceAtLeast(0L)
        val minutes = elapsed / 60_000L
        return when {
            elapsed < 60_000L -> "Обновлено только что"
            minutes < 60L -> "Обновлено $minutes мин назад"
            else -> "Обновлено ${minutes / 60L} ч назад"
        }
    }

    /**
     * serviceUrl is shortened to its host. A blank optional summary drops its whole line, while
     * transport and service fall back to a dash. The final trimEnd removes the trailing newline
     * left by the last appendLine.
     */
    fun diagnosticsText(
        appVersion: String,
        serviceUrl: String,
        functionUrl: String,
        snapshot: TunnelState.Snapshot,
        nowMillis: Long = System.currentTimeMillis(),
        networkStatus: String = "",
        autoModeSummary: String = "",
        deviceSummary: String = "",
        connectionModeSummary: String = "",
        nodeSummary: String = "",
        accountSummary: String = "",
        trustedWifiSummary: String = "",
        physicalNetworkSummary: String = "",
        exclusionSummary: String = "",
        recoverySummary: String = "",
        updateSummary: String = "",
        events: List<TunnelState.Event> = emptyList()
    ): String = buildString {
        appendLine("TunFox $appVersion")
        appendLine("Статус: ${statusText(snapshot.status)}")
        appendLine("Транспорт: ${providerNeutralText(snapshot.transport).ifBlank { "—" }}")
        appendLine("Сервис: ${hostLabel(serviceUrl).ifBlank { "—" }}")
        if (networkStatus.isNotBlank()) appendLine("Сеть: $networkStatus")
        if (autoModeSummary.isNotBlank()) appendLine("Авторежим: $autoModeSummary")
        if (connectionModeSummary.isNotBlank()) appendLine("Режим подключения: $connectionModeSummary")
        if (nodeSummary.isNotBlank()) appendLine("Сервер: $nodeSummary")
        if (accountSummary.isNotBlank()) appendLine("Аккаунт: $accountSummary")
        if (trustedWifiSummary.isNotBlank()) appendLine("Доверенный Wi-Fi: $trustedWifiSummary")
        if (physicalNetworkSummary.isNotBlank()) appendLine("Физическая сеть: $physicalNetworkSummary")
        if (exclusionSummary.isNotBlank()) appendLine("Исключения: $exclusionSummary")
        if (recoverySummary.isNotBlank()) appendLine("Восстановление: $recoverySummary")
        if (updateSummary.isNotBlank()) appendLine("Обновление: $updateSummary")
        if (deviceSummary.isNotBlank()) appendLine("Устройство: $deviceSummary")
        // Elapsed time appears only while connecting or connected. A sinceMillis later than
        // nowMillis prints "00:00".
        if (snapshot.status == TunnelState.Status.CONNECTING ||
            snapshot.status == TunnelState.Status.CONNECTED
        ) {
            appendLine("Время: ${elapsedText(nowMillis - snapshot.sinceMillis)}")
        }
        appendLine("Принято: ${TunnelTraffic.formatBytes(snapshot.traffic.rxBytes)}")
        appendLine("Передано: ${TunnelTraffic.formatBytes(snapshot.traffic.txBytes)}")
        appendLine("Пакеты RX/TX: ${snapshot.traffic.rxPackets} / ${snapshot.traffic.txPackets}")
        if (snapshot.message.isNotBlank()) {
            appendLine("Сообщение: ${providerNeutralText(snapshot.message)}")
        }
        if (events.isNotEmpty()) {
            appendLine()
            appendLine("Журнал событий:")
            // Only the last 100 events are printed, in list order, and each message is neutralized
            // like the snapshot message.
            events.takeLast(100).forEach { event ->
                appendLine(
                    "${diagnosticTime(event.timestampMillis)} [${event.source}] ${
                        providerNeutralText(event.message)
                    }"
                )
            }
        }
    }.trimEnd()

    /**
     * A new formatter is built on each call, so no instance is shared between threads. Output is
     * UTC with a literal Z appended, so 0 becomes "1970-01-01 00:00:00.000Z".
     */
    private fun diagnosticTime(timestampMillis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(timestampMillis)) + "Z"

    /**
     * Returns false for every account, including null, so manual relay selection is never offered.
     */
    fun canManuallySelectRelay(account: AccountSnapshot?): Boolean = false
}
