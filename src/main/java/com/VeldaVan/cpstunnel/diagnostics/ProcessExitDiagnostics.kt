/*
 * Reads the newest of up to five system-recorded exits of this app's processes (Android 11 and
 * later) and handles each exit only once, using a stored timestamp. Every new exit is logged to
 * TunnelState as a one-line summary. A Report comes back only for ANRs, crashes, signals and
 * low-memory kills. Every other case, and any exception, gives null.
 */
package com.VeldaVan.cpstunnel.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import com.VeldaVan.cpstunnel.vpn.TunnelState

object ProcessExitDiagnostics {
    private const val PREFS = "cps_process_exit_diagnostics"
    private const val LAST_REPORTED = "last_reported_exit_timestamp"

    data class Report(
        val timestampMillis: Long,
        val reason: String,
        val description: String,
        val importance: Int,
        val severity: String,
        val summary: String,
        val detail: String
    )

    fun recordPreviousExit(context: Context): Report? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        /**
         * Any exception thrown inside, from the system service or the preferences, becomes null
         * through getOrNull.
         */
        return runCatching {
            val manager = context.getSystemService(ActivityManager::class.java) ?: return null
            // A pid of 0 asks for exits of any process of the package. The newest of at most five
            // records is chosen by timestamp.
            val latest = manager.getHistoricalProcessExitReasons(context.packageName, 0, 5)
                .maxByOrNull(ApplicationExitInfo::getTimestamp) ?: return null
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // An exit at or before the stored timestamp was already handled. On first run the
            // stored value defaults to 0, so any exit counts as new.
            if (latest.timestamp <= prefs.getLong(LAST_REPORTED, 0L)) return null
            // The timestamp is saved before the reason is checked, so an exit that ends with null
            // below is still never processed again.
            prefs.edit().putLong(LAST_REPORTED, latest.timestamp).apply()

            val reason = when (latest.reason) {
                ApplicationExitInfo.REASON_ANR -> "ANR"
                ApplicationExitInfo.REASON_CRASH -> "Java/Kotlin crash"
                ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
                ApplicationExitInfo.REASON_LOW_MEMORY -> "low memory"
                ApplicationExitInfo.REASON_SIGNALED -> "signal"
                ApplicationExitInfo.REASON_EXIT_SELF -> "self exit"
                ApplicationExitInfo.REASON_USER_REQUESTED -> "user requested"
                else -> "reason=${latest.reason}"
            }
            // Carriage returns and newlines become spaces, so the description fits on one line. It
            // is capped at 500 characters, and a null description becomes empty.
            val description = latest.description
                ?.replace('\r', ' ')
                ?.replace('\n', ' ')
                ?.trim()
                ?.take(500)
                .orEmpty()
            val descriptionSuffix = if (description.isBlank()) "" else "; $description"
            val summary = "Предыдущее завершение процесса: $reason; status=${latest.status}$descriptionSuffix"
            // This is logged for every new exit, including user-requested or self exits that
            // return null just below.
            TunnelState.recordDiagnostic("APP", summary, System.currentTimeMillis())
            // The return null here leaves recordPreviousExit itself, because runCatching is
            // inline. Any reason not listed therefore yields no Report.
            val severity = when (latest.reason) {
                ApplicationExitInfo.REASON_ANR,
                ApplicationExitInfo.REASON_CRASH,
                ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash"
                ApplicationExitInfo.REASON_SIGNALED -> "crash"
                ApplicationExitInfo.REASON_LOW_MEMORY -> "warning"
                else -> return null
            }
            Report(
                timestampMillis = latest.timestamp,
                reason = reason,
                description = description,
                importance = latest.importance,
                severity = severity,
                summary = summary,
                detail = buildString {
                    // Example: an ANR with status 0 and importance 100 gives "reason=ANR;
                    // status=0; importance=100".
                    append("reason=").append(reason)
                    append("; status=").append(latest.status)
                    append("; importance=").append(latest.importance)
                    if (description.isNotBlank()) append("; description=").append(description)
                }
            )
        }.getOrNull()
    }
}
