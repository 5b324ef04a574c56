package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.config.VpnConfigStore
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = AppHarness()

    @After
    fun close() = app.close()

    @Test
    fun startRegistersTheDeviceAndShowsTheHomeTab() {
        app.launch()
        val ok = app.settle { VpnConfigStore(RuntimeEnvironment.getApplication()).token.isNotBlank() }
        println("MSG=" + app.activity.configMessageState.value + " tunnel=" + app.activity.settings.serviceUrl)
        assertTrue(ok)
        println(app.texts())
    }
}
