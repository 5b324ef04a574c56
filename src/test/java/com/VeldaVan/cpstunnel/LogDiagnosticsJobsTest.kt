/*
 * Drives MainActivity through AppHarness under Robolectric to check the event log tab, the
 * diagnostics report on the clipboard, onboarding and the upload of diagnostics at start. Two
 * helpers shape the tests. cancelledConnect waits for registration, taps power and declines the
 * disclosure, leaving a "connection cancelled" event. restart tears the activity down and builds a
 * new one, so only state persisted in VpnConfigStore and shared preferences carries over. Crash
 * and exit reports are queued in preferences and leave the queue once the stub has received them.
 */
package com.VeldaVan.cpstunnel

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ClipboardManager
import android.content.DialogInterface
import com.VeldaVan.cpstunnel.config.VpnConfigStore
import com.VeldaVan.cpstunnel.diagnostics.ClientDiagnosticReporter
import com.VeldaVan.cpstunnel.vpn.TunnelState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** J26 event log, J27 diagnostics to the clipboard, J28 onboarding, J32 start-up diagnostics upload. */
@RunWith(RobolectricTestRunner::class)
class LogDiagnosticsJobsTest {
    private val app = AppHarness()
    /**
     * A getter, so every use reads the current application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun close() = app.close()

    private fun restart() {
        // Runs pause, stop and destroy in lifecycle order, so the old activity is gone before a
        // new one is set up.
        app.controller.pause().stop().destroy()
        app.controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.settle()
    }

    /** The user taps connect and cancels the VPN disclosure: the app logs both steps. */
    private fun cancelledConnect() {
        // Waits until registration has stored a token, so the power tap acts on a registered
        // device.
        assertTrue(app.settle { VpnConfigStore(context).token.isNotBlank() })
        app.click("power")
        // The negative button declines the VPN disclosure, which the app logs as a cancelled
        // connection.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        app.settle()
    }

    @Test
    fun logsTabShowsTheEventsAndClearEmptiesIt() {
        app.launch()
        app.click("onboardingSkip")
        cancelledConnect()
        app.click("tab_LOGS")
        assertTrue(app.texts().any { it == "Подключение отменено" })
        app.click("clearLogs")
        assertTrue("Журнал пуст" in app.texts())
        // Clearing empties TunnelState's event list itself, not just what the tab shows.
        assertEquals(emptyList<TunnelState.Event>(), TunnelState.events())
    }

    @Test
    fun copyDiagnosticsPutsTheReportOnTheClipboard() {
        app.launch()
        app.click("onboardingSkip")
        cancelledConnect()
        app.click("tab_LOGS")
        app.click("copyDiagnostics")
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Tunnelia diagnostics", clip.description.label)
        val text = clip.getItemAt(0).text.toString()
        // The report begins with the app line and the status line, and must end with the last
        // event tagged [STATE]. Each failing assertion prints the whole report.
        assertTrue(text, text.startsWith("TunFox 0.8.72-wip\nСтатус: Отключено\n"))
        assertTrue(text, "Сервис: localhost" in text && "Режим подключения: ${VpnConfigStore(context).connectionMode.name}" in text && "Журнал событий:" in text)
        assertTrue(text, text.endsWith("[STATE] Подключение отменено"))
        assertEquals("Диагностика скопирована", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onboardingWalksItsStepsAndStaysDoneAfterRestart() {
        app.launch()
        // Onboarding starts at step 1 of 4.
        assertTrue("Подключение · 1/4" in app.texts())
        app.click("onboardingPrimary")
        app.click("onboardingPrimary")
        // "Открыть исключения" opens the SETTINGS tab, the account step the ACCESS tab and ends it.
        app.click("onboardingPrimary")
        // After the third tap, the SETTINGS tab is open, which shows saveExclusions, and step 4 is
        // reached.
        assertTrue("Аккаунт · 4/4" in app.texts() && app.node("saveExclusions") != null)
        app.click("onboardingPrimary")
        // The last tap opens the ACCESS tab, showing editAccess, removes the onboarding card and
        // persists completion, which is why it is still gone after restart.
        assertTrue(app.node("editAccess") != null && app.node("onboardingPrimary") == null)
        assertTrue(VpnConfigStore(context).onboardingCompleted)
        restart()
        assertTrue(app.node("onboardingPrimary") == null)
    }

    @Test
    fun updatedInstallStartsWithoutOnboarding() {
        val installed = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        // A last update time later than the first install marks an updated install, so onboarding
        // is not offered.
        installed.lastUpdateTime = installed.firstInstallTime + 1
        app.launch()
        assertTrue(app.node("onboardingPrimary") == null)
    }

    @Test
    fun previousExitAndCrashAreQueuedRedactedAndUploadedAtStart() {
        // An ANR exit record for this package is added before launch, so the app finds it at its
        // first start.
        val exit = ApplicationExitInfoBuilder.newBuilder().setProcessName(context.packageName).setReason(ApplicationExitInfo.REASON_ANR)
            .setTimestamp(System.currentTimeMillis()).setDescription("Input dispatching timed out").build()
        shadowOf(context.getSystemService(ActivityManager::class.java)!!).addApplicationExitInfo(exit)
        // A fresh install has no token at its first start; the queue waits for one.
        app.launch()
        assertTrue(app.settle { VpnConfigStore(context).token.isNotBlank() })
        // Calling the default handler directly acts as an uncaught crash. The message holds an
        // SSID and an email address, which must not leave the device as written.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("Wi-Fi ssid=HomeNet; owner user.name@mail.example"))
        restart()
        // Mode 0 is MODE_PRIVATE; pending_reports holds the queue as a JSON array, so "[]" means
        // nothing is waiting.
        val queue = context.getSharedPreferences("cps_client_diagnostics", 0)
        // Each report leaves the queue once the server has taken it.
        assertTrue(app.settle { synchronized(app.stub) { app.stub.diagnostics.size == 2 } && queue.getString("pending_reports", null) == "[]" })
        // Sorting by stage decides which report lands in exitReport and which in crash; the
        // destructuring relies on the exit report's stage sorting before "uncaught_exception".
        val (exitReport, crash) = synchronized(app.stub) { app.stub.diagnostics.values.sortedBy { it.getString("stage") } }
        // The exit report id is "android-exit-" followed by exactly 32 lowercase hex characters.
        assertTrue(Regex("android-exit-[0-9a-f]{32}").matches(exitReport.getString("report_id")))
        assertEquals("crash", exitReport.getString("severity"))
        assertTrue(exitReport.getString("summary").startsWith("Предыдущее завершение процесса: ANR;"))
        assertEquals("uncaught_exception", crash.getString("stage"))
        val summary = crash.getString("summary")
        // The SSID value and the email are replaced by placeholders, and neither raw value appears
        // anywhere in the crash JSON.
        assertTrue(summary, "ssid=<redacted>;" in summary && "owner <redacted-email>" in summary)
        assertFalse(crash.toString().contains("HomeNet") || crash.toString().contains("mail.example"))
    }
}
