/*
 * Drives the real activity through AppHarness against the control-API stub: each test launches,
 * waits for status messages and clicks tagged nodes. It then checks both the activity's settings
 * and the stub's server-side records of devices, accounts, device links and login codes. Helpers
 * build import links and QR images and answer activities started for result, so link, camera and
 * gallery paths all run the same handling code.
 */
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
    /**
     * Each test gets its own harness, and the getters below reread it on every access, so they
     * follow the current activity, settings and message after a restart.
     */
    private val app = AppHarness()
    private val stub get() = app.stub
    private val message get() = app.activity.configMessageState.value
    private val token get() = app.activity.settings.token

    /**
     * Runs after every test, pass or fail, so no harness is left open for the next one.
     */
    @After
    fun close() = app.close()

    /** Launched, registered (J30) and on the ACCESS tab. */
    private fun ready(tab: Boolean = true) {
        app.launch()
        waitFor("Устройство готово. Бесплатный доступ активирован.")
        if (tab) accessTab()
    }

    /**
     * Onboarding is skipped before the tab click, so the tab bar is reached from the same state in
     * every test.
     */
    private fun accessTab() {
        app.click("onboardingSkip")
        app.click("tab_ACCESS")
    }

    /**
     * On failure, the assertion text lists every message seen, not only the last one.
     */
    private fun waitFor(text: String) = assertTrue("no «$text» in ${app.messages}", app.waitForMessage(text))

    /**
     * The server URL is encoded so its scheme, colon and slashes stay inside the single server
     * query value. The version is a parameter so a test can send an unsupported one.
     */
    private fun importLink(token: String, version: String = "1") =
        "cpstunnel://import?v=$version&server=${Uri.encode(stub.url)}&token=$token"

    /** The host's part of a started activity for result: answers the request with [data]. */
    private fun answer(data: Intent) {
        // Takes the request the activity started most recently, so a click that launches it must
        // come first.
        val started = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        // Settling lets the work triggered by the result finish before the caller asserts.
        app.settle()
    }

    /**
     * The bitmap and the encoded matrix are both 240 by 240, so each module maps to exactly one
     * pixel. A null text leaves the erased background alone, producing an image with no QR code.
     */
    private fun qrPng(text: String?): Uri {
        val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }
        if (text != null) {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
            for (x in 0 until 240) for (y in 0 until 240) if (matrix[x, y]) bitmap.setPixel(x, y, -0x1000000)
        }
        // The PNG goes into the activity's cache directory, and its file Uri is handed back as the
        // picked image.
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
        // The stub records which device approved the code, and it must be this device.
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
        // Pairing attaches the stub's account, so this device's account now carries its email.
        assertEquals(stub.accountEmail, stub.account(token).email)
    }

    @Test
    fun startBackfillsIdentityOfAnImportedToken() {
        // Presetting a token skips registration; start still contacts the server and stores
        // identity binding and account scope for that token.
        app.launch { it.token = stub.createDevice() }
        waitFor("Устройство подтверждено. Привязка и лимиты сохранены.")
        assertTrue(app.activity.settings.stableDeviceIdentityBound)
        assertEquals("anonymous_free", app.activity.settings.cachedAccount()?.accessScope)
    }

    @Test
    fun cameraQrImportsAccessAndRefreshesConfiguration() {
        ready()
        val imported = stub.createDevice()
        app.click("scanQr")
        // The import link arrives as the scanner's result extra, just as a camera scan would
        // deliver it.
        answer(Intent().putExtra(Intents.Scan.RESULT, importLink(imported)))
        waitFor("Конфигурация обновлена с ${stub.url}")
        assertEquals(imported, token)
        // The refresh after import caches the stub's endpoint under the stub's URL.
        assertEquals(HysteriaEndpoint("127.0.0.1:18443", "localhost"), app.activity.settings.cachedHysteriaFor(stub.url))
    }

    // Real PNG encoding and decoding need Robolectric's native graphics.

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedQrImageIsDecodedAndPairsTheDevice() {
        ready()
        app.click("pickQrGallery")
        // A blank image comes first, so the not-found path runs before a successful decode.
        answer(Intent().setData(qrPng(null)))
        waitFor("На выбранном изображении QR-код не найден")
        app.click("pickQrGallery")
        answer(Intent().setData(qrPng("cpstunnel://pair?code=${stub.createPairingCode()}&service=${Uri.encode(stub.url)}")))
        waitFor("Устройство добавлено. Доступ готов к работе.")
        assertEquals(stub.accountEmail, stub.account(token).email)
    }

    @Test
    fun manualFormSavesTokenAndRejectsMistakes() {
        // The checks run in order: a short token, then a non-https server, then a valid pair. The
        // last one must replace the registered token.
        ready()
        app.click("editAccess")
        app.type("accessField", "short")
        app.click("saveAccess")
        assertTrue(app.texts().contains("VPN-токен должен быть не короче 16 символов"))
        app.type("serviceUrlField", "http://localhost")
        app.click("saveServiceUrl")
        assertEquals("Сервер конфигурации должен начинаться с https://", message)
        val manual = stub.createDevice()
        app.type("serviceUrlField", stub.url)
        app.type("accessField", manual)
        app.click("saveAccess")
        waitFor("Конфигурация обновлена")
        assertEquals(manual, token)
    }

    @Test
    fun pairingCodeFromTheSiteAddsTheDevice() {
        ready()
        app.click("pair")
        // Digit groups of 5 and 4 fail the format check locally, with no request. The next code is
        // well formed but unknown to the stub, so it fails only on the server.
        app.type("pairCodeField", "12345-6789")
        app.click("pairByCode")
        assertEquals("Введите код в формате 123456-654321", message)
        app.type("pairCodeField", "111111-222222")
        app.click("pairByCode")
        waitFor("Код привязки недействителен или устарел")
        app.type("pairCodeField", stub.createPairingCode())
        app.click("pairByCode")
        waitFor("Устройство добавлено. Доступ готов к работе.")
        assertEquals(stub.accountEmail, stub.account(token).email)
    }

    @Test
    fun signInWithPasswordThenChangeAccount() {
        ready()
        app.click("pair")
        app.click("pairWithPassword")
        // An empty form is refused before any request.
        assertEquals("Введите email и пароль аккаунта.", message)
        app.type("emailField", stub.accountEmail)
        app.type("passwordField", "wrong")
        app.click("pairWithPassword")
        waitFor("Неверный e-mail или пароль")
        app.type("passwordField", stub.accountPassword)
        app.click("pairWithPassword")
        waitFor("Устройство привязано к аккаунту. Доступ готов к работе.")
        assertEquals(stub.accountEmail, stub.account(token).email)

        // Changing account detaches the device, so the stub's record for this token loses its
        // email.
        app.click("changeAccount")
        waitFor("Устройство отвязано.")
        assertNull(stub.account(token).email)
    }

    @Test
    fun typedComputerCodeIsApproved() {
        ready()
        app.click("pair")
        // A code that is too short fails the format check. The lower-cased real code is still
        // accepted, so case does not matter in the match.
        app.type("pairCodeField", "CPS-1234")
        app.click("pairByCode")
        assertEquals("Код компьютера должен быть вида CPS-XXXX-XXXX-XXXX", message)
        val code = stub.createDeviceLinkCode()
        app.type("pairCodeField", code.lowercase())
        app.click("pairByCode")
        waitFor("Компьютер подтверждён.")
        assertEquals(stub.device(token), stub.deviceLinks[code])
    }

    @Test
    fun checkServerRefreshesManifestExclusionsAndEndpoint() {
        ready()
        // A stale endpoint is seeded so the later assertion proves the refresh overwrote the
        // cache, not just filled it.
        app.activity.settings.cacheHysteria(stub.url, HysteriaEndpoint("127.0.0.1:1", "stale"))
        app.click("checkServer")
        waitFor("Конфигурация обновлена с ${stub.url}")
        assertEquals("127.0.0.1:18443", app.activity.settings.cachedHysteriaFor(stub.url)?.server)
        assertTrue(ManagedExclusionPolicyStore(app.activity).effective().enabledPackages().contains("ru.sberbankmobile"))
        // With maintenance on, the stub answers 503, and the check reports that code.
        stub.maintenance = true
        app.click("checkServer")
        waitFor("Сервер настроек вернул ошибку 503")
    }

    @Test
    fun accountDevicesListRenameDetachAndDetachThisDevice() {
        // Both devices are bound to one account before the tab opens, so the first render already
        // counts two.
        ready(tab = false)
        val account = ControlApiStub.Account(stub.accountEmail)
        stub.device(token).account = account
        val other = stub.device(stub.createDevice()).apply { this.account = account; name = "Ноутбук" }
        accessTab()
        assertTrue(app.settle { "Устройства · 2" in app.texts() })
        app.clickText("Устройства · 2")
        app.clickText("Ноутбук")
        app.clickText("Переименовать")
        // The rename field is taken as the last node offering SetText, and its action is invoked
        // directly with the new name.
        app.nodes().last { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Рабочий ПК"))
        app.settle()
        app.clickText("Сохранить")
        assertTrue(app.settle { "Рабочий ПК" in app.texts() })
        assertEquals("Рабочий ПК", other.name)
        // After both clicks on this label, the list count drops to one and the other device no
        // longer holds the account.
        app.clickText("Отвязать")
        app.clickText("Отвязать")
        assertTrue(app.settle { "Устройства · 1" in app.texts() })
        assertNotEquals(account, other.account)

        // Detaching the current device from the same list ends with the same message as changing
        // account.
        app.clickText(stub.device(token).name)
        app.clickText("Отвязать")
        app.clickText("Отвязать")
        waitFor("Устройство отвязано.")
        assertNotEquals(account, stub.account(token))
    }

    @Test
    fun cabinetRegistersFirstWhenThereIsNoToken() {
        // Maintenance makes the first registration fail, leaving no token. Changing account is
        // then refused with a setup prompt.
        stub.maintenance = true
        app.launch()
        waitFor("Не удалось зарегистрировать устройство")
        accessTab()
        app.click("changeAccount")
        assertEquals("Сначала настройте это устройство.", message)
        stub.maintenance = false
        // With the server back, opening the cabinet registers first and then starts a view intent
        // for the account page. Settling polls until that activity appears.
        app.click("openCabinet")
        assertTrue(app.settle { shadowOf(app.activity).peekNextStartedActivity() != null })
        val browser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "${stub.url}/account", browser.action to browser.dataString)
        assertTrue(token.isNotBlank())
    }

    @Test
    fun cabinetLoginCodeIsCopiedAndDeletionPageOpens() {
        ready()
        app.click("cabinetLoginCode")
        waitFor("Код создан и скопирован в буфер обмена.")
        // The copied clipboard text is the key the stub stored the login code under, and it maps
        // back to this device.
        val clip = app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(stub.device(token), stub.loginCodes[clip])
        app.click("deleteAccount")
        assertEquals("${stub.url}/delete-account", shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun registrationWaitingForApprovalIsRetriedOnNextStart() {
        // Registration fails while the stub waits for approval. The installation id saved in
        // preferences is what the stub approves.
        stub.approvalRequired = true
        app.launch()
        waitFor("Не удалось зарегистрировать устройство: Сервер не выдал доступ для устройства.")
        stub.approveDevice(app.activity.getSharedPreferences("cps_device_identity", 0).getString("installation_id_v1", "")!!)
        // Restarting the same activity retries registration without a new launch.
        app.controller.stop().start()
        waitFor("Устройство готово. Бесплатный доступ активирован.")
        assertTrue(token.isNotBlank())
    }
}
