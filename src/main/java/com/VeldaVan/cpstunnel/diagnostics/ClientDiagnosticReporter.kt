/*
 * Builds sanitized failure reports from explicit calls, previous process exits and uncaught
 * crashes, and stores them as a JSON array in private SharedPreferences capped at 20 entries.
 * flush then drains that queue oldest-first. For each report, send tries the configured service
 * URL and then a cached functions URL, and removes the report when it is delivered or rejected for
 * good. Any other failure stops the drain, so order is kept for the next attempt. Every queue read
 * and write happens under one process-wide lock, while network calls run outside it.
 */
package com.VeldaVan.cpstunnel.diagnostics

import android.content.Context
import android.util.Log
import com.VeldaVan.cpstunnel.config.ClientConfigValidator
import com.VeldaVan.cpstunnel.config.VpnConfigStore
import com.VeldaVan.cpstunnel.transport.FunctionsHttpException
import com.VeldaVan.cpstunnel.transport.OkHttpFunctionsClient
import com.VeldaVan.cpstunnel.vpn.TunnelState
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Queues sanitized client failure reports and sends them to the configured functions endpoint. */
class ClientDiagnosticReporter(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The whole queue lives as one JSON string under KEY_QUEUE in this private preferences file.
     */
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The transport and nodeId defaults are read from TunnelState when the call is made. With
     * sendNow false the report only waits in the queue until some later flush.
     */
    fun report(
        settings: VpnConfigStore,
        severity: String,
        category: String,
        stage: String,
        summary: String,
        throwable: Throwable? = null,
        detail: String = "",
        transport: String = TunnelState.current().transport,
        nodeId: String = TunnelState.current().activeNodeId,
        sendNow: Boolean = true
    ) {
        val report = PendingReport(
            reportId = UUID.randomUUID().toString().replace("-", ""),
            severity = normalizeSeverity(severity),
            category = safeIdentifier(category, 32, "client"),
            stage = safeIdentifier(stage, 96, "unknown"),
            transport = safeIdentifier(transport, 32, ""),
            nodeId = safeIdentifier(nodeId, 96, ""),
            summary = sanitize(summary, 500),
            detail = sanitize(buildDetail(throwable, detail), 24_000),
            occurredAt = Instant.now().toString()
        )
        enqueue(report)
        if (sendNow) flush(settings)
    }

    fun reportPreviousExit(settings: VpnConfigStore, exit: ProcessExitDiagnostics.Report) {
        // The id is a hash of the exit's own fields, so reporting the same exit twice gives the
        // same id and enqueue skips it while the first copy is still queued.
        val fingerprint = "android-exit-" + sha256Hex(
            "${exit.timestampMillis}|${exit.reason}|${exit.description}|${exit.importance}"
        ).take(32)
        enqueue(
            PendingReport(
                reportId = fingerprint,
                severity = exit.severity,
                category = "app",
                stage = "previous_process_exit",
                transport = "",
                nodeId = "",
                summary = sanitize(exit.summary, 500),
                detail = sanitize(exit.detail + "\n" + buildDetail(null, ""), 24_000),
                occurredAt = Instant.ofEpochMilli(exit.timestampMillis).toString()
            )
        )
        flush(settings)
    }

    /**
     * Returns only the number of reports accepted by the server; dropped reports are not counted.
     * Without a token or an https service URL it returns 0 and leaves the queue untouched.
     */
    fun flush(settings: VpnConfigStore): Int {
        val token = settings.token.trim()
        val url = settings.serviceUrl.trim().trimEnd('/')
        if (token.isBlank() || !url.startsWith("https://", ignoreCase = true)) return 0
        var delivered = 0
        while (true) {
            // The lock is held only to peek at the oldest entry. The network send runs unlocked,
            // so other threads can enqueue or trim the queue meanwhile.
            val next = synchronized(queueLock) { loadQueueLocked().firstOrNull() } ?: return delivered
            when (send(settings, next)) {
                SendOutcome.SENT -> {
                    synchronized(queueLock) {
                        val queue = loadQueueLocked().toMutableList()
                        // The report is looked up again by id because the queue may have changed
                        // during the send. If newer reports pushed it past the 20-entry cap, index
                        // is -1 and nothing is saved.
                        val index = queue.indexOfFirst { it.reportId == next.reportId }
                        if (index >= 0) {
                            queue.removeAt(index)
                            saveQueueLocked(queue)
                        }
                    }
                    delivered++
                }
                SendOutcome.DROP -> synchronized(queueLock) {
                    val queue = loadQueueLocked().toMutableList()
                    val index = queue.indexOfFirst { it.reportId == next.reportId }
                    if (index >= 0) {
                        queue.removeAt(index)
                        saveQueueLocked(queue)
                    }
                }
                // Stopping here keeps this report and every later one queued, in order, for the
                // next flush.
                SendOutcome.RETRY_LATER -> return delivered
            }
        }
    }

    /**
     * A primary HTTP 400, 401, 403 or 413 drops the report at once. Every other primary failure,
     * including 429 and non-HTTP errors, falls through to the cached URL.
     */
    private fun send(settings: VpnConfigStore, report: PendingReport): SendOutcome {
        val body = report.toJson(appContext)
        val primary = settings.serviceUrl.trim().trimEnd('/')
        val token = settings.token.trim()
        val primaryResult = runCatching {
            OkHttpFunctionsClient(primary, token, true).use { it.clientDiagnostic(body) }
        }
        if (primaryResult.isSuccess) return SendOutcome.SENT
        if (classifyFailure(primaryResult.exceptionOrNull()) == SendOutcome.DROP) return SendOutcome.DROP

        // Any other primary failure falls back to the cached functions URL.
        val cached = settings.cachedFunctionsFor(primary).orEmpty()
        if (!ClientConfigValidator.isValidFunctionUrl(cached)) return SendOutcome.RETRY_LATER
        val cachedResult = runCatching {
            OkHttpFunctionsClient(cached, token).use { it.clientDiagnostic(body) }
        }
        if (cachedResult.isSuccess) return SendOutcome.SENT
        // On the cached URL, a 429, a non-HTTP error or any unlisted status all lead to
        // RETRY_LATER.
        return classifyFailure(cachedResult.exceptionOrNull()) ?: SendOutcome.RETRY_LATER
    }

    /**
     * A null result means no verdict. Non-HTTP errors return null, and so do codes such as 500 or
     * 502.
     */
    private fun classifyFailure(error: Throwable?): SendOutcome? {
        val http = error as? FunctionsHttpException ?: return null
        return when (http.statusCode) {
            400, 401, 403, 413 -> SendOutcome.DROP
            429 -> SendOutcome.RETRY_LATER
            else -> null
        }
    }

    private fun enqueue(report: PendingReport) {
        // Reports with a blank summary are never stored, which matches fromJson rejecting such
        // entries on load.
        if (report.summary.isBlank()) return
        synchronized(queueLock) {
            val queue = loadQueueLocked().toMutableList()
            if (queue.none { it.reportId == report.reportId }) queue += report
            // A duplicate id is not appended, but the queue is still rewritten. With 20 entries
            // stored, adding a 21st discards the oldest.
            saveQueueLocked(queue.takeLast(MAX_QUEUE))
        }
    }

    /**
     * The caller must hold queueLock. Unparseable JSON yields an empty list, so the next save
     * replaces the stored queue. Entries that fromJson rejects are skipped one by one.
     */
    private fun loadQueueLocked(): List<PendingReport> {
        val raw = prefs.getString(KEY_QUEUE, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            val result = ArrayList<PendingReport>(array.length())
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { PendingReport.fromJson(it) }?.let(result::add)
            }
            result.takeLast(MAX_QUEUE)
        }.getOrDefault(emptyList())
    }

    private fun saveQueueLocked(queue: List<PendingReport>) {
        val array = JSONArray()
        queue.takeLast(MAX_QUEUE).forEach { array.put(it.toQueueJson()) }
        // commit writes synchronously, so the change is on disk before the lock is released, which
        // matters when captureCrash runs just before the process dies.
        prefs.edit().putString(KEY_QUEUE, array.toString()).commit()
    }

    /**
     * The sections appear in this order: caller detail, stack trace, context block, transition
     * chain, recent events, joined by newlines.
     */
    private fun buildDetail(throwable: Throwable?, detail: String): String {
        val sections = ArrayList<String>(3)
        if (detail.isNotBlank()) sections += detail
        if (throwable != null) sections += Log.getStackTraceString(throwable)

        val snapshot = TunnelState.current()
        val account = snapshot.account
        val context = StringBuilder()
        context.append("--- context ---\n")
        context.append("status=").append(snapshot.status)
        context.append("; transport=").append(snapshot.transport.ifBlank { "-" })
        context.append("; node=").append(snapshot.activeNodeId.ifBlank { "-" })
        context.append("; session_tx_bytes=").append(snapshot.traffic.txBytes)
        context.append("; session_rx_bytes=").append(snapshot.traffic.rxBytes)
        // Only whether a paused SSID exists is recorded, never the SSID itself.
        context.append("; trusted_wifi_paused=").append(snapshot.trustedWifiPausedSsid.isNotBlank())
        context.append("; exclusions=")
            .append(snapshot.appExclusions.requested).append('/')
            .append(snapshot.appExclusions.applied).append('/')
            .append(snapshot.appExclusions.unavailable)
        context.append("; lockdown=").append(snapshot.appExclusions.bypassBlockedByLockdown)
        if (account != null) {
            // The plan field falls back from billingPlanCode to plan to "-".
            context.append("\nplan=").append(account.billingPlanCode.ifBlank { account.plan.ifBlank { "-" } })
                .append("; billing_enforced=").append(account.billingEnforced)
                .append("; direct_enabled=").append(account.direct.enabled)
                .append("; direct_exhausted=").append(account.direct.exhausted)
                .append("; relay_enabled=").append(account.relay.enabled)
                .append("; relay_exhausted=").append(account.relay.exhausted)
                .append("; devices=").append(account.deviceCount).append('/').append(account.deviceLimit)
        }
        sections += context.toString()

        val events = TunnelState.events().takeLast(80)
        // From the last 80 events, this keeps those that are CONNECTING or ERROR or whose
        // lowercased text contains a listed keyword, then keeps the last 14 of them.
        val chain = events.filter { event ->
            val text = "${event.source} ${event.message} ${event.transport}".lowercase(Locale.ROOT)
            event.status == TunnelState.Status.CONNECTING || event.status == TunnelState.Status.ERROR ||
                listOf("direct", "relay", "recovery", "recover", "switch", "timeout", "failed", "fatal", "probe")
                    .any(text::contains)
        }.takeLast(14)
        if (chain.isNotEmpty()) {
            val builder = StringBuilder("--- transition chain ---\n")
            chain.forEach { event ->
                builder.append(Instant.ofEpochMilli(event.timestampMillis)).append(" | ")
                    .append(event.status).append(" | ")
                    .append(event.transport.ifBlank { "-" }).append(" | ")
                    .append(event.source).append(" | ")
                    .append(event.message.take(260)).append('\n')
            }
            sections += builder.toString()
        }
        if (events.isNotEmpty()) {
            val builder = StringBuilder("--- recent events ---\n")
            // The last 60 events are listed with untruncated messages, and only sanitize's
            // 24,000-character cap limits their total length.
            events.takeLast(60).forEach { event ->
                builder.append(Instant.ofEpochMilli(event.timestampMillis)).append(" | ")
                    .append(event.source).append(" | ")
                    .append(event.status).append(" | ")
                    .append(event.transport).append(" | ")
                    .append(event.message).append('\n')
            }
            sections += builder.toString()
        }
        return sections.joinToString("\n")
    }

    /**
     * SENT and DROP both remove the report from the queue. RETRY_LATER ends the current flush.
     */
    private enum class SendOutcome { SENT, RETRY_LATER, DROP }

    /**
     * There are two JSON forms. toJson is the wire body and adds platform and app version, while
     * toQueueJson is the stored form without them.
     */
    private data class PendingReport(
        val reportId: String,
        val severity: String,
        val category: String,
        val stage: String,
        val transport: String,
        val nodeId: String,
        val summary: String,
        val detail: String,
        val occurredAt: String
    ) {
        fun toJson(context: Context): String {
            // If the package lookup fails, version_code is sent as 0 and version_name as an empty
            // string.
            val info = runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }.getOrNull()
            return JSONObject()
                .put("report_id", reportId)
                .put("platform", "android")
                .put("version_code", info?.longVersionCode ?: 0L)
                .put("version_name", info?.versionName.orEmpty())
                .put("severity", severity)
                .put("category", category)
                .put("stage", stage)
                .put("transport", transport)
                .put("node_id", nodeId)
                .put("summary", summary)
                .put("detail", detail)
                .put("occurred_at", occurredAt)
                .toString()
        }

        fun toQueueJson(): JSONObject = JSONObject()
            .put("report_id", reportId)
            .put("severity", severity)
            .put("category", category)
            .put("stage", stage)
            .put("transport", transport)
            .put("node_id", nodeId)
            .put("summary", summary)
            .put("detail", detail)
            .put("occurred_at", occurredAt)

        companion object {
            // Stored entries are normalized and sanitized again on load. occurredAt is only cut to
            // 64 characters, not validated.
            fun fromJson(json: JSONObject): PendingReport? {
                val id = json.optString("report_id").trim()
                val summary = json.optString("summary").trim()
                if (id.isBlank() || summary.isBlank()) return null
                return PendingReport(
                    reportId = id,
                    severity = normalizeSeverity(json.optString("severity")),
                    category = safeIdentifier(json.optString("category"), 32, "client"),
                    stage = safeIdentifier(json.optString("stage"), 96, "unknown"),
                    transport = safeIdentifier(json.optString("transport"), 32, ""),
                    nodeId = safeIdentifier(json.optString("node_id"), 96, ""),
                    summary = sanitize(summary, 500),
                    detail = sanitize(json.optString("detail"), 24_000),
                    occurredAt = json.optString("occurred_at").take(64)
                )
            }
        }
    }

    companion object {
        private const val PREFS = "cps_client_diagnostics"
        private const val KEY_QUEUE = "pending_reports"
        private const val MAX_QUEUE = 20
        /**
         * This lock lives in the companion, so every reporter instance in the process, including
         * the one captureCrash creates, shares it.
         */
        private val queueLock = Any()

        /**
         * Only enqueues the crash report and never sends it, so delivery happens on a later flush.
         * The summary combines a fixed prefix, the exception's simple class name and its message.
         */
        fun captureCrash(context: Context, throwable: Throwable) {
            val reporter = ClientDiagnosticReporter(context)
            val report = PendingReport(
                reportId = "android-crash-" + UUID.randomUUID().toString().replace("-", ""),
                severity = "crash",
                category = "app",
                stage = "uncaught_exception",
                transport = safeIdentifier(TunnelState.current().transport, 32, ""),
                nodeId = safeIdentifier(TunnelState.current().activeNodeId, 96, ""),
                summary = sanitize(
                    "Необработанное исключение: ${throwable.javaClass.simpleName}: ${throwable.message.orEmpty()}",
                    500
                ),
                detail = sanitize(
                    Log.getStackTraceString(throwable) + "\n" + reporter.buildDetail(null, ""),
                    24_000
                ),
                occurredAt = Instant.now().toString()
            )
            reporter.enqueue(report)
        }

        /**
         * For example, " Warning " becomes "warning", while "info" or an empty string becomes
         * "error".
         */
        private fun normalizeSeverity(value: String): String = when (value.trim().lowercase(Locale.ROOT)) {
            "crash" -> "crash"
            "warning" -> "warning"
            else -> "error"
        }

        /**
         * Characters outside letters, digits and -_.: are removed, and isLetterOrDigit also admits
         * non-ASCII letters. For example, "tcp/udp" becomes "tcpudp", and "///" becomes the
         * fallback.
         */
        private fun safeIdentifier(value: String, maxLength: Int, fallback: String): String {
            return value.trim().filter {
                it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' || it == ':'
            }.take(maxLength).ifBlank { fallback }
        }

        /**
         * Redaction runs before truncation, so the cap counts the redacted text. For example,
         * "Authorization: Bearer abc" first becomes "Authorization: Bearer <redacted>", then the
         * key rule turns it into "Authorization=<redacted> <redacted>".
         */
        private fun sanitize(value: String, maxLength: Int): String = value
            .replace("\u0000", "")
            .replace(Regex("""(?i)\bBearer\s+[^\s,;]+"""), "Bearer <redacted>")
            .replace(Regex("""(?i)(vpn[_-]?token|access[_-]?token|authorization|password|api[_-]?key|secret)\s*[:=]\s*([^\s;,&]+)"""),
                "$1=<redacted>")
            .replace(Regex("""(?i)\bssid\s*[:=]\s*("[^"]*"|[^\s;,&]+)"""), "ssid=<redacted>")
            .replace(Regex("""(?i)[A-Z]:\\Users\\[^\\\s;]+"""), "C:\\Users\\<redacted>")
            .replace(Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}"""), "<redacted-email>")
            .trim()
            .take(maxLength)

        /**
         * Yields 64 lowercase hex characters, and reportPreviousExit keeps the first 32 of them.
         */
        private fun sha256Hex(value: String): String = MessageDigest
            .getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
