package com.VeldaVan.cpstunnel

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import com.VeldaVan.cpstunnel.billing.PaymentUiLogic
import com.VeldaVan.cpstunnel.config.ClientConfigValidator
import com.VeldaVan.cpstunnel.config.DistributionCapabilities
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.vpn.AdminBillingSnapshot
import com.VeldaVan.cpstunnel.vpn.TunnelState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private lateinit var settings: TunnelSettingsRepository
    private val distribution = DistributionCapabilities.current()
    private val adminStatsAllowedState: MutableState<Boolean> = mutableStateOf(false)
    private val adminBillingState: MutableState<AdminBillingSnapshot?> = mutableStateOf(null)
    /**
     * Registered at construction, because registerForActivityResult must be called before the
     * activity is started. The result is ignored.
     */
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    private fun openCabinetWithToken(serviceUrl: String, token: String) {
        lifecycleScope.launch {
            // The fetch runs on IO. The rest of the coroutine resumes on the main thread, which
            // the Toast and startActivity calls need.
            val account = withContext(Dispatchers.IO) { fetchCabinetAccount(token) }
            account.onSuccess { fresh ->
                settings.cacheAccount(fresh)
                TunnelState.updateAccount(fresh)
                val link = fresh.cabinetURL.trim()
                // The link is opened only if ClientConfigValidator accepts it for this service
                // URL. Otherwise only a Toast is shown, so a server-supplied URL is never launched
                // unchecked.
                if (ClientConfigValidator.isTrustedCabinetUrl(serviceUrl, link)) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                } else {
                    Toast.makeText(this@MainActivity, "Сервер вернул некорректную ссылку личного кабинета", Toast.LENGTH_LONG).show()
                }
            }
            account.onFailure {
                Toast.makeText(this@MainActivity, "Не удалось получить свежую ссылку личного кабинета", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun openTopUp() {
        // Does nothing at all when this distribution has external payments disabled.
        if (!distribution.externalPaymentsEnabled) return
        val token = settings.token.trim()
        // Trailing slashes are dropped, so a URL ending in '/' is validated and used without it.
        val serviceUrl = settings.serviceUrl.trim().trimEnd('/')
        // A non-null result means provisioning is incomplete. No request is made then.
        if (ClientConfigValidator.validateProvisioning(serviceUrl, token) != null) {
            Toast.makeText(this, "Сначала дождитесь регистрации устройства", Toast.LENGTH_LONG).show()
            return
        }
        lifecycleScope.launch {
            val account = withContext(Dispatchers.IO) { fetchTopUpAccount(token) }
            account.onSuccess { fresh ->
                settings.cacheAccount(fresh)
                TunnelState.updateAccount(fresh)
                showTopUpAmountDialog(fresh)
            }
            account.onFailure {
                Toast.makeText(this@MainActivity, "Не удалось получить способы оплаты", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showTopUpAmountDialog(account: AccountSnapshot) {
        val provider = PaymentUiLogic.defaultProvider(account.providers)
        if (provider == null) {
            Toast.makeText(this, "Онлайн-оплата сейчас недоступна", Toast.LENGTH_LONG).show()
            return
        }
        // Presets are multiplied by 100 to get kopecks, so a 350 ruble preset becomes 35000.
        val presets = PaymentUiLogic.PRESET_RUBLES
        val labels = presets.map { "$it ₽" }.toMutableList().also { it.add("Другая сумма…") }
        AlertDialog.Builder(this)
            .setTitle("Пополнить баланс")
            .setItems(labels.toTypedArray()) { _, which ->
                // Presets are in rubles; the last item opens the custom amount dialog.
                if (which < presets.size) startTopUp(presets[which] * 100L, provider.id)
                else showCustomTopUpDialog(provider.id)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun showCustomTopUpDialog(provider: String) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            hint = "Например, 350"
            setSingleLine(true)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Своя сумма, ₽")
            .setView(input)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Продолжить", null)
            .create()
        // The click listener is replaced so an invalid amount keeps the dialog open.
        dialog.setOnShowListener {
            // Buttons exist only after show(), so the listener is swapped inside the show
            // listener.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // A null amount means the input was rejected. The dialog stays open with an error
                // instead of dismissing.
                val amount = PaymentUiLogic.amountKopecks(input.text?.toString().orEmpty())
                if (amount == null) {
                    input.error = "От 10 до 100000 ₽, максимум 2 знака после запятой"
                } else {
                    dialog.dismiss()
                    startTopUp(amount, provider)
                }
            }
        }
        dialog.show()
    }

    private fun resetAdminBillingForTokenChange(oldToken: String, newToken: String) {
        // Tokens differing only in surrounding whitespace count as unchanged and keep the admin
        // state.
        if (oldToken.trim() == newToken.trim()) return
        adminStatsAllowedState.value = false
        adminBillingState.value = null
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions never ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun clearLogs() = TunnelState.clearEvents()

    private fun physicalNetworkDiagnosticSummary(): String {
        val manager = getSystemService(ConnectivityManager::class.java)
        // A missing network, missing capabilities or no INTERNET capability all yield
        // "unavailable".
        val network = manager.activeNetwork ?: return "unavailable"
        val capabilities = manager.getNetworkCapabilities(network) ?: return "unavailable"
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return "unavailable"
        // Order matters here. A network with both Wi-Fi and VPN transports is labelled Wi-Fi, and
        // via_vpn reports the VPN separately.
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        val validated = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) "yes" else "no"
        val viaVpn = if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) "yes" else "no"
        return "$transport, validated=$validated, via_vpn=$viaVpn"
    }

}
