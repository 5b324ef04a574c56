/*
 * Drives the SETTINGS and HOME tabs of MainActivity through AppHarness and checks what each change
 * stores, what it shows and which intent actions reach CpsVpnService. SettingsPhone shapes the
 * phone from outside the app: it reports a Wi-Fi network to the app's callbacks, switches
 * location, installs launcher apps, answers the permission request and accepts the VPN dialogs.
 * sentToService drains the recorded service intents, so each assertion sees only what the last
 * steps sent. Tests start with the VPN wanted when they expect changes to be sent to the running
 * service.
 */
package com.VeldaVan.cpstunnel

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.VeldaVan.cpstunnel.apps.AppExclusionStore
import com.VeldaVan.cpstunnel.config.ConnectionMode
import com.VeldaVan.cpstunnel.config.VpnConfigStore
import com.VeldaVan.cpstunnel.exclusions.UserDomainExclusion
import com.VeldaVan.cpstunnel.exclusions.UserDomainExclusionStore
import com.VeldaVan.cpstunnel.exclusions.UserIpPrefixExclusionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/** Helpers shared with SettingsServiceTest: the phone's Wi-Fi, apps, location and permission dialogs. */
object SettingsPhone {
    /**
     * A getter, so each helper reads the current application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** The phone is on Wi-Fi [ssid]; the network's callbacks hear of it as Android would tell them. */
    fun wifi(ssid: String) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Reuses Robolectric's active network and gives it Wi-Fi transport, internet and not-VPN
        // capabilities, with the SSID carried in the transport info.
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            shadowOf(it).setTransportInfo(ShadowWifiInfo.newInstance().also { info -> shadowOf(info).setSSID(ssid) })
        }
        // The capabilities are stored before the callbacks fire, so a callback that queries the
        // network again sees the same values.
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
    }

    fun location(enabled: Boolean) = shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(enabled)

    /** An installed app with a launcher activity. */
    fun launcherApp(packageName: String) {
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(context.packageManager).addActivityIfNotPresent(component)
        // The MAIN/LAUNCHER filter is what lets the package show up as a launchable app in the
        // exclusions list.
        shadowOf(context.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The user answers Android's permission dialog that [app]'s activity opened; returns the permissions it asked for. */
    fun answerPermissions(app: AppHarness, granted: Boolean): List<String> {
        // Drains started-for-result activities until the permission request, discarding any opened
        // before it; if there is none, first throws.
        val dialog = generateSequence { shadowOf(app.activity).nextStartedActivityForResult }
            .first { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }.intent
        val names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Permissions are granted before the result is delivered, so the app's own check after the
        // result agrees with it.
        if (granted) shadowOf(context).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(app.activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        app.settle()
        return names.toList()
    }

    /** The user accepts the VPN disclosure (shown once) and Android's VPN consent dialog. */
    fun acceptVpn(app: AppHarness) {
        // The disclosure is clicked only if a dialog is still showing, because it appears once;
        // after that only the consent result is needed.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        app.settle()
        // The next activity started for result is taken to be Android's VPN consent, and it is
        // answered RESULT_OK.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        app.settle()
    }

    /** Actions of the intents the app sent to CpsVpnService since the last call. */
    fun sentToService(): List<String?> = generateSequence { shadowOf(context).nextStartedService }.map { it.action }.toList()
}

/** J19 connection mode, J20 exclusions, J21 trusted Wi-Fi and the J22–J24/advanced settings, through the SETTINGS tab. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val app = AppHarness()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Read through the activity each time, so it reflects the running activity's settings.
     */
    private val settings get() = app.activity.settings

    @After
    fun close() = app.close()

    /**
     * beforeStart lets a test seed the config store, for example to want the VPN on, before the
     * activity starts.
     */
    private fun open(beforeStart: (VpnConfigStore) -> Unit = {}) {
        app.launch(beforeStart = beforeStart)
        // The first start registers the device and says so on the message line; the test acts after that.
        assertTrue(app.settle { "Устройство готово. Бесплатный доступ активирован." in app.messages })
        // Onboarding is skipped only when shown, so open also works when it does not appear.
        if (app.node("onboardingSkip") != null) app.click("onboardingSkip")
        app.click("tab_SETTINGS")
    }

    /**
     * Reads the Compose toggle state; a missing node fails on !!.
     */
    private fun checked(tag: String) = app.node(tag)!!.config[SemanticsProperties.ToggleableState] == ToggleableState.On

    /**
     * Waits through settle for the text; on failure it prints every visible text.
     */
    private fun assertShown(text: String) = assertTrue(app.texts().toString(), app.settle { text in app.texts() })

    @Test
    fun exclusionsAreEditedSavedCopiedAndSentToTheRunningService() {
        SettingsPhone.launcherApp("org.example.mail")
        // Wanting the VPN on makes saved exclusions go to the running service as intents.
        open { it.vpnDesiredEnabled = true }
        assertTrue(app.settle { app.node("app_org.example.mail") != null })
        app.type("domainField", "bad domain")
        app.click("addDomain")
        assertShown("Некорректный домен")
        // A site is stored and sent on its own: the app ticked meanwhile waits for "Сохранить".
        app.click("app_org.example.mail")
        // Trimmed, lowercased and stripped of the trailing dot, this becomes "mail.example.com".
        app.type("domainField", " Mail.Example.COM. ")
        app.click("addDomain")
        assertEquals(listOf(UserDomainExclusion("mail.example.com")), UserDomainExclusionStore(context).selected())
        // The app ticked just before is not stored until Save.
        assertEquals(emptySet<String>(), AppExclusionStore(context).selected())
        // Adding a domain sends only REFRESH_DOMAIN_POLICY.
        assertEquals(listOf("com.VeldaVan.cpstunnel.REFRESH_DOMAIN_POLICY"), SettingsPhone.sentToService())
        app.type("domainField", "mail.example.com")
        app.click("addDomain")
        assertShown("Этот сайт уже в исключениях")
        // Only three octets, so the prefix is refused with an example of the expected form.
        app.type("prefixField", "10.0.0/8")
        app.click("addPrefix")
        assertShown("Неверный IP-префикс, например 10.0.0.0/8")
        app.type("prefixField", "10.0.0.0/8")
        app.click("addPrefix")
        // Adding a prefix keeps the unsaved app tick.
        assertTrue(checked("app_org.example.mail"))
        app.click("saveExclusions")
        assertEquals(setOf("org.example.mail"), AppExclusionStore(context).selected())
        assertEquals(listOf("10.0.0.0/8"), UserIpPrefixExclusionStore(context).selected())
        // Save stores the app and the prefix and sends one RECONFIGURE_EXCLUSIONS.
        assertEquals(listOf("com.VeldaVan.cpstunnel.RECONFIGURE_EXCLUSIONS"), SettingsPhone.sentToService())
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        app.click("copyDomains")
        assertEquals("mail.example.com", clipboard.primaryClip!!.getItemAt(0).text)
        app.click("copyPrefixes")
        assertEquals("10.0.0.0/8", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Скопировано", ShadowToast.getTextOfLatestToast())
        // Removing the domain and prefix and resetting the apps, then saving, empties all three
        // stores and sends RECONFIGURE_EXCLUSIONS again.
        app.click("removeDomain_mail.example.com")
        app.click("removePrefix_10.0.0.0/8")
        app.click("resetApps")
        assertFalse(checked("app_org.example.mail"))
        app.click("saveExclusions")
        assertEquals(Triple(emptySet<String>(), emptyList<UserDomainExclusion>(), emptyList<String>()),
            Triple(AppExclusionStore(context).selected(), UserDomainExclusionStore(context).selected(), UserIpPrefixExclusionStore(context).selected()))
        assertEquals(listOf("com.VeldaVan.cpstunnel.RECONFIGURE_EXCLUSIONS"), SettingsPhone.sentToService())
    }

    @Test
    fun trustedWifiAsksForLocationThenTrustsRefreshesAndRemovesTheNetwork() {
        SettingsPhone.wifi("Home")
        SettingsPhone.location(false)
        open { it.vpnDesiredEnabled = true }
        // With location off, no SSID can be read, so the current network shows as "—".
        assertShown("Текущая сеть: —")
        app.click("trustedWifi")
        // Refusing the permission leaves trusted Wi-Fi off and explains why.
        SettingsPhone.answerPermissions(app, granted = false)
        assertEquals("Для определения имени Wi-Fi Android требует точный доступ к местоположению. Доверенные Wi-Fi не включены.", app.activity.configMessageState.value)
        assertFalse(settings.trustedWifiEnabled)
        app.click("trustedWifi")
        SettingsPhone.answerPermissions(app, granted = true)
        // Once granted, trusted Wi-Fi turns on even with location off; the message warns that the
        // VPN stays on meanwhile.
        assertTrue(settings.trustedWifiEnabled)
        assertEquals("Доверенные Wi-Fi включены, но геолокация Android выключена. Пока она выключена, VPN останется включённым.", app.activity.configMessageState.value)
        assertEquals(listOf("com.VeldaVan.cpstunnel.RECONFIGURE_TRUSTED_WIFI"), SettingsPhone.sentToService())
        SettingsPhone.location(true)
        app.click("refreshWifi")
        // With location on, a refresh reads the SSID "Home".
        assertShown("Текущая сеть: Home")
        app.click("trustCurrentWifi")
        assertEquals("Доверенная Wi-Fi добавлена: Home", app.activity.configMessageState.value)
        assertEquals(setOf("Home"), settings.trustedWifiSsids)
        assertEquals(listOf("com.VeldaVan.cpstunnel.RECONFIGURE_TRUSTED_WIFI"), SettingsPhone.sentToService())
        // Removing the only trusted network turns the trusted Wi-Fi switch off, and the change is
        // still sent to the service.
        app.click("removeWifi_Home")
        assertEquals(emptySet<String>(), settings.trustedWifiSsids)
        assertFalse("removing the last network turns the pause off", checked("trustedWifi"))
        assertEquals(listOf("com.VeldaVan.cpstunnel.RECONFIGURE_TRUSTED_WIFI"), SettingsPhone.sentToService())
    }

    @Test
    fun locationPermissionButtonThenTrustedNetworkMakesTheFirstTapPauseAndTheSecondConnectAnyway() {
        SettingsPhone.wifi("Home")
        SettingsPhone.location(true)
        open()
        // The permission button asks for location access without enabling trusted Wi-Fi; trusting
        // the current network then enables it.
        app.click("wifiPermissions")
        SettingsPhone.answerPermissions(app, granted = true)
        assertShown("Текущая сеть: Home")
        app.click("trustCurrentWifi")
        assertTrue(settings.trustedWifiEnabled)
        app.click("tab_HOME")
        app.click("power")
        // On a trusted network, the first tap still sends START once the VPN dialogs are accepted,
        // and the toast explains the pause; the second tap sends FORCE_START_TRUSTED_WIFI instead.
        assertEquals("VPN на паузе в доверенной Wi-Fi «Home». Нажмите ещё раз — Подключить всё равно.", ShadowToast.getTextOfLatestToast())
        assertShown("Доверенная Wi-Fi. Нажмите ещё раз — Подключить всё равно.")
        SettingsPhone.acceptVpn(app)
        assertEquals(listOf("com.VeldaVan.cpstunnel.START"), SettingsPhone.sentToService())
        app.click("power")
        SettingsPhone.acceptVpn(app)
        assertEquals("a second tap connects anyway", listOf("com.VeldaVan.cpstunnel.FORCE_START_TRUSTED_WIFI"), SettingsPhone.sentToService())
    }

    @Test
    fun modeMonitorNotificationTrafficAndAdvancedSettingsAreStoredAndSurviveARestart() {
        open()
        // Relay-only is refused with a toast, and the mode stays DIRECT_ONLY.
        app.click("mode_RELAY_ONLY")
        assertEquals("Этот режим временно недоступен", ShadowToast.getTextOfLatestToast())
        assertEquals(ConnectionMode.DIRECT_ONLY, settings.connectionMode)
        // The Selected flag may sit on the mode node or on one of its children, so both are
        // checked.
        assertTrue(app.node("mode_DIRECT_ONLY")!!.run { listOf(this) + children }.any { it.config.getOrNull(SemanticsProperties.Selected) == true })
        app.click("networkMonitor")
        // Notifications about mode changes are on, so Android is asked for POST_NOTIFICATIONS; the user refuses.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), SettingsPhone.answerPermissions(app, granted = false))
        assertEquals("Уведомления отключены Android. Автоматический контроль подключения продолжит работать без уведомлений.", app.activity.configMessageState.value)
        // 90 seconds is shown in the advanced text as "1 мин 30 сек".
        app.click("confirm_90")
        app.click("trafficNotification")
        app.click("advancedMode")
        assertShown("Проверка идёт напрямую через физическую сеть; смена режима подтверждается не менее 1 мин 30 сек.")
        // Stop and start the same activity, then read every switch back from the UI and the
        // settings.
        app.controller.stop()
        app.controller.start()
        app.settle()
        assertEquals(listOf(true, false, false, true), listOf("networkMonitor", "modeNotifications", "trafficNotification", "advancedMode").map(::checked))
        assertEquals(90, settings.networkConfirmSeconds)
        assertTrue(settings.networkMonitorEnabled && settings.advancedMode && !settings.networkModeNotifications && !settings.showTrafficInNotification)
        // No test step wanted the VPN on, so no change was sent to the service.
        assertEquals("nothing is sent while the VPN is off", emptyList<String?>(), SettingsPhone.sentToService())
    }
}
