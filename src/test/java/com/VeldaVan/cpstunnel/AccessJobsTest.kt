package com.VeldaVan.cpstunnel

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.VeldaVan.cpstunnel.exclusions.ManagedExclusionPolicyStore
import com.VeldaVan.cpstunnel.provisioning.HysteriaEndpoint
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.Intents
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import stubs.ControlApiStub

/** Access and device jobs (J5–J15, J30, J31) from the ACCESS tab, links and start, against the control-API stub. */
@RunWith(RobolectricTestRunner::class)
class AccessJobsTest {
    private val app = AppHarness()
    private val stub get() = app.stub
    private val message get() = app.activity.configMessageState.value
    private val token get() = app.activity.settings.token

    @After
    fun close() = app.close()

    /** Launched, registered (J30) and on the ACCESS tab. */
    private fun ready(tab: Boolean = true) {
        app.launch()
        waitFor("Устройство готово. Бесплатный доступ активирован.")
        if (tab) accessTab()
    }

    private fun accessTab() {
        app.click("onboardingSkip")
        app.click("tab_ACCESS")
    }

    private fun waitFor(text: String) = assertTrue("no «$text» in «$message»", app.settle { message.startsWith(text) })

    private fun importLink(token: String, version: String = "1") =
        "cpstunnel://import?v=$version&server=${Uri.encode(stub.url)}&token=$token"

    /** The host's part of a started activity for result: answers the request with [data]. */
    private fun answer(data: Intent) {
        val started = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        app.settle()
    }

    private fun qrPng(text: String?): Uri {
        val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }
        if (text != null) {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
            for (x in 0 until 240) for (y in 0 until 240) if (matrix[x, y]) bitmap.setPixel(x, y, -0x1000000)
        }
        val file = File.createTempFile("qrcode", ".png", app.activity.cacheDir)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun importLinkErrorsAreShown() {
        ready()
        val before = token
        app.activity.handleCpsLink(importLink(stub.createDevice(), version = "2"))
        assertEquals("Неподдерживаемая версия QR-конфигурации", message)
        app.activity.handleCpsLink("cpstunnel://export?v=1")
        assertEquals("Это не QR-код импорта доступа", message)
        assertEquals(before, token)
    }

    @Test
    fun deviceLinkByNewIntentAsksThenApproves() {
        ready()
        val code = stub.createDeviceLinkCode()
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("cpstunnel://device-link?code=$code&service=https://other.example")))
        app.settle()
        assertEquals("Этот QR-код выпущен другим сервером TunFox.", message)
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("CPSTUNNEL://device-link?code=$code&service=${Uri.encode(stub.url)}")))
        app.settle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("Компьютер подтверждён.")
        assertEquals(stub.device(token), stub.deviceLinks[code])
    }

    @Test
    fun pairLinkInTheLaunchIntentPairsInsteadOfRegistering() {
        // The stub's address is known once launch has started it, before the activity is built.
        val intent = Intent(Intent.ACTION_VIEW)
        app.launch(intent) {
            intent.data = Uri.parse("cpstunnel://pair?code=${stub.createPairingCode()}&service=${Uri.encode(stub.url)}")
        }
        waitFor("Устройство добавлено. Доступ готов к работе.")
        assertEquals(stub.accountEmail, stub.account(token).email)
    }

    @Test
    fun startBackfillsIdentityOfAnImportedToken() {
        app.launch { it.token = stub.createDevice() }
        waitFor("Устройство подтверждено. Привязка и лимиты сохранены.")
        assertTrue(app.activity.settings.stableDeviceIdentityBound)
        assertEquals("anonymous_free", app.activity.settings.cachedAccount()?.accessScope)
    }
}
