/*
 * Drives the account screens through AppHarness against the control-API stub, and checks both what
 * the screen shows and what the stub recorded. Each test calls start() first. It waits until the
 * device is registered and the account, quota and node policy are loaded, then empties the message
 * log so later checks see only lines the test itself caused. restart() runs the activity's stop
 * and start callbacks, where a saved payment is followed up. A local QUIC responder answers the
 * latency probes.
 */
package com.VeldaVan.cpstunnel

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.os.Looper
import android.widget.EditText
import com.VeldaVan.cpstunnel.vpn.TunnelState
import com.VeldaVan.cpstunnel.vpn.TunnelTraffic
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.ControlApiStub
import stubs.PhysicalNetworkStandIn
import stubs.QuicProbeResponder

/** J16 top up, J17 quota and balance, J18 server choice, J29 admin billing, from the screen to the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhysicalNetworkStandIn::class])
class AccountJobsTest {
    /**
     * Created before the harness so its port can be handed to the stub as hysteriaPort; the
     * latency test counts the probes it answered.
     */
    private val node = QuicProbeResponder()
    private val app = AppHarness(ControlApiStub(hysteriaPort = node.port))
    private val messages get() = app.messages
    private val settings get() = app.activity.settings

    @After
    fun close() {
        app.close()
        node.close()
    }

    /** Starts registered, with account, quota and node policy loaded; message lines are recorded from here on. */
    private fun start(): String {
        app.launch()
        // The wait covers the token, the account with its monthly quota and the node policy
        // together, so no test begins before all of them are in state.
        assertTrue(app.settle { settings.token.isNotBlank() && TunnelState.current().run { account != null && monthlyQuota != null } && app.activity.nodePolicyState.value != null })
        // Cleared here so lines from registration and the first loads cannot satisfy a later `in
        // messages` check.
        messages.clear()
        return settings.token
    }

    private fun restart() {
        // Runs the stop and start lifecycle callbacks on the same activity without recreating it;
        // the pending-payment checks below depend on the start callback.
        app.controller.stop()
        app.controller.start()
    }

    /**
     * Opens the top-up dialog from the access tab and returns it; fails the test if no alert
     * dialog appears before settle times out.
     */
    private fun topUpDialog() = app.run {
        click("tab_ACCESS")
        click("topUp")
        assertTrue(settle { ShadowAlertDialog.getLatestAlertDialog() != null })
        ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun topUpWithAPresetOpensThePaymentPageAndOnStartFollowsThePayment() {
        start()
        val dialog = topUpDialog()
        // Four preset sums, then the custom-amount entry at index 4.
        assertEquals(listOf("100 ₽", "300 ₽", "500 ₽", "1000 ₽", "Другая сумма…"), shadowOf(dialog).items.map(CharSequence::toString))
        // Item 1 is "300 ₽", so the payment is expected at 30_000 kopecks (300 × 100).
        shadowOf(dialog).clickOnItem(1)
        assertTrue(app.settle { shadowOf(app.activity).peekNextStartedActivity() != null })
        val id = settings.pendingPaymentId
        // The stub keeps the payment under the idempotency key the app sent: a UUID without dashes.
        assertTrue(id, id.matches(Regex("[0-9a-f]{32}")))
        assertEquals(30_000L, app.stub.payments.getValue(id).amountKopecks)
        val page = shadowOf(app.activity).nextStartedActivity
        // The page opens as a plain VIEW intent on the stub's own address, under /app/payment/
        // followed by the saved id.
        assertEquals(Intent.ACTION_VIEW to "${app.stub.url}/app/payment/$id", page.action to page.dataString)

        restart()
        // While the stub holds the payment unpaid, the start check reports it as awaiting payment
        // and keeps the id for the next start.
        assertTrue(app.settle { "Платёж: ожидает оплаты" in messages })
        assertEquals(id, settings.pendingPaymentId)

        app.stub.markPaid(id)
        // A second start after markPaid sees the payment as paid, reloads the account with the
        // credited 30_000 kopecks and clears the saved id to an empty string.
        restart()
        assertTrue(app.settle { "Платёж: оплачен" in messages && TunnelState.current().account?.balanceKopecks == 30_000L })
        assertEquals("", settings.pendingPaymentId)
        // 30_000 kopecks is shown as "300 ₽", with no fraction for whole rubles.
        assertTrue(app.texts().contains("Баланс: 300 ₽ · Free"))
    }

    @Test
    fun customAmountIsCheckedAndAnUntrustedPaymentPageIsNotOpened() {
        start()
        // With this page path, the link the stub returns lacks the expected form, and the app must
        // refuse to open it.
        app.stub.paymentPagePath = "/account/pay/"
        shadowOf(topUpDialog()).clickOnItem(4)
        app.settle()
        val custom = ShadowAlertDialog.getLatestAlertDialog()
        val input = shadowOf(custom).view as EditText
        // 5 ₽ is below the 10 ₽ minimum, so the field gets an error, the dialog stays open and
        // nothing reaches the stub.
        input.setText("5")
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("От 10 до 100000 ₽, максимум 2 знака после запятой", input.error)
        assertTrue(custom.isShowing && app.stub.payments.isEmpty())

        // A comma works as the decimal separator: 250,50 ₽ becomes 25_050 kopecks.
        input.setText("250,50")
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(app.settle { ShadowToast.getTextOfLatestToast() == "Сервер вернул небезопасную ссылку оплаты" })
        // The payment is still created on the server. Only opening its page is refused, and no
        // pending id is saved for it.
        assertEquals(25_050L, app.stub.payments.values.single().amountKopecks)
        assertNull(shadowOf(app.activity).nextStartedActivity)
        assertEquals("", settings.pendingPaymentId)
    }

    @Test
    fun quotaAndBalanceAreRefreshedByHandAndByTheAccountTicker() {
        val token = start()
        // 3L shl 30 is 3 GiB downloaded on the stub's device record; the refresh must show it
        // against the 10 GiB quota, formatted by the app's own byte formatter.
        app.stub.device(token).downloadBytes = 3L shl 30
        app.click("refreshQuota")
        assertTrue(app.waitForMessage("Трафик обновлён с сервера"))
        assertTrue(app.texts().contains("${TunnelTraffic.formatBytes(3L shl 30)} из ${TunnelTraffic.formatBytes(10L shl 30)}"))

        app.stub.account(token).balanceKopecks = 12_345
        // Advancing the main looper's clock by ten seconds lets the account ticker fire without a
        // click; 12_345 kopecks must appear as "123,45 ₽".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(app.settle { app.texts().contains("Баланс: 123,45 ₽ · Free") })

        // An outage keeps the saved quota on screen.
        app.stub.maintenance = true
        app.click("refreshQuota")
        assertTrue(app.waitForMessage("Не удалось обновить трафик. Показываю последнее сохранённое значение."))
        // The failed refresh leaves the stored quota at the 3 GiB read earlier.
        assertEquals(3L shl 30, TunnelState.current().monthlyQuota?.usedBytes)
    }

    @Test
    fun aChosenNodeOrModeIsAppliedCachedAndToldToAConnectedTunnel() {
        val token = start()
        // Picking a node sends manual mode with that node as preferred, and caches the answered
        // policy under the service URL.
        app.click("node_nl-1")
        assertTrue(app.waitForMessage("Сервер применён"))
        assertEquals("manual" to "nl-1", app.stub.device(token).run { mode to preferredNodeId })
        assertEquals("nl-1", settings.cachedNodePolicy(app.stub.url)?.preferredNodeId)
        // A disconnected tunnel is left alone.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)

        // Marking the shared tunnel state as connected is enough for the activity to forward the
        // next choice to the service.
        TunnelState.update(TunnelState.Status.CONNECTED)
        app.click("node_automatic_ru")
        assertTrue(app.waitForMessage("Авто РФ: сейчас используется сервер в РФ"))
        // In automatic_ru mode the stub assigns ru-1, and the app caches that assignment.
        assertEquals("automatic_ru" to "ru-1", settings.cachedNodePolicy(app.stub.url)?.run { mode to assignedNodeId })
        assertEquals("com.VeldaVan.cpstunnel.REFRESH_NODE_POLICY", shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.action)

        // The phone's part: a physical (non-VPN) network with internet access. Robolectric keeps its
        // default networks as made under the first test class's shadows; a new one takes this class's.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Registers a network under the active network's id so capabilities can be attached to it.
        val netId = shadowOf(connectivity.activeNetwork).netId
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(netId), connectivity.activeNetworkInfo)
        // INTERNET plus NOT_VPN marks the network as physical with internet access.
        val physical = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NET_CAPABILITY_NOT_VPN) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, physical)
        app.click("probeLatency")
        // Each of the three listed nodes gets a line ending in " · <n> мс", and the responder must
        // have answered exactly three probes, one per node.
        assertTrue(app.settle { app.texts().count { Regex(" · \\d+ мс$").containsMatchIn(it) } == 3 })
        assertEquals(3, node.answered)
    }

    @Test
    fun eachServerSelectionErrorHasItsMessage() {
        val token = start()
        // The listed node is gone on the server, which answers with the policy in force.
        app.stub.nodes.removeAll { it.id == "de-1" }
        // Choosing the vanished node makes the app adopt the policy the server sent back, and drop
        // that node from the screen.
        app.click("node_de-1")
        assertTrue(app.waitForMessage("Теперь используются актуальные станции подключения."))
        assertNull(app.node("node_de-1"))

        // With the only Russian node offline, automatic RU selection is refused and the policy
        // stays in automatic mode.
        app.stub.nodes.single { it.russia }.online = false
        app.click("node_automatic_ru")
        assertTrue(app.waitForMessage("Автоматический выбор сервера временно недоступен"))
        assertEquals("automatic", app.activity.nodePolicyState.value?.mode)

        // Maintenance makes the stub answer 503, and the message includes that code.
        app.stub.maintenance = true
        app.click("node_nl-1")
        assertTrue(app.waitForMessage("Сервер настроек вернул ошибку 503"))

        // Binding port 0 and closing the socket yields a local port with no listener, so the next
        // request fails to connect.
        settings.serviceUrl = "https://localhost:" + ServerSocket(0).use { it.localPort }
        app.click("node_nl-1")
        assertTrue(app.waitForMessage("Не удалось связаться с сервером настроек"))
        // None of the failed choices reached the stub: the device is still automatic with no
        // preferred node.
        assertEquals("automatic" to "", app.stub.device(token).run { mode to preferredNodeId })
    }

    @Test
    fun adminBillingCardShowsForAnAdminDeviceAndIsRefreshedByHandAndWithTheQuota() {
        val token = start()
        app.click("tab_ACCESS")
        assertFalse(app.texts().contains("Биллинг (админ)"))
        // The admin flag is only picked up on a quota refresh, so the test goes back to the home
        // tab and refreshes before looking again.
        app.stub.account(token).admin = true
        app.click("tab_HOME")
        app.click("refreshQuota")
        app.click("tab_ACCESS")
        // A fresh admin device has used 0 of 100 GB.
        assertTrue(app.settle { app.texts().contains("Трафик: 0.00 / 100.00 GB · осталось 100.00 GB") })

        // 150 GB downloaded is 50 GB over the 100 GB shown above; the card must show those 50 GB
        // as paid, at ≈75 ₽.
        app.stub.device(token).downloadBytes = 150L shl 30
        app.click("refreshAdminBilling")
        assertTrue(app.settle { app.texts().contains("Трафик: 150.00 GB всего · платно 50.00 GB · ≈75.00 ₽") })

        // Reopened while the server is down, the app shows the card it saved.
        app.stub.maintenance = true
        // Recreated while the stub is down, the activity shows the card it saved rather than a
        // fresh one.
        app.controller.recreate()
        app.settle()
        app.click("tab_ACCESS")
        assertTrue(app.texts().contains("Трафик: 150.00 GB всего · платно 50.00 GB · ≈75.00 ₽"))

        app.stub.maintenance = false
        // Once the flag is cleared, the next quota refresh removes the card.
        app.stub.account(token).admin = false
        app.click("tab_HOME")
        app.click("refreshQuota")
        app.click("tab_ACCESS")
        assertTrue(app.settle { !app.texts().contains("Биллинг (админ)") })
    }
}
