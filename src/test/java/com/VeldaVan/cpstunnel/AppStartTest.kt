/*
 * Launches the app once. It checks that registration ends with the ready message, that home shows
 * the disconnected state, and that each tab, once opened, shows a control expected on it.
 */
package com.VeldaVan.cpstunnel

import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = AppHarness()

    @After
    fun close() = app.close()

    @Test
    fun startRegistersTheDeviceShowsHomeAndEveryTabOpens() {
        app.launch()
        assertTrue(app.settle { app.activity.settings.token.isNotBlank() })
        assertTrue(app.messages.toString(), "Устройство готово. Бесплатный доступ активирован." in app.messages)
        assertTrue("Отключено" in app.texts() && "Подключить" in app.texts())
        // Each pair is a tab tag and a control tag expected on that tab; home comes last, so the
        // loop ends where it began.
        for ((tab, control) in listOf("tab_ACCESS" to "scanQr", "tab_LOGS" to "clearLogs", "tab_SETTINGS" to "saveExclusions", "tab_HOME" to "power")) {
            app.click(tab)
            assertNotNull("$tab shows $control", app.node(control))
        }
    }
}
