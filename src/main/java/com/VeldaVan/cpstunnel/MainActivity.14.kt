package com.VeldaVan.cpstunnel

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.billing.PaymentUiLogic
import com.VeldaVan.cpstunnel.config.ClientConfigValidator
import com.VeldaVan.cpstunnel.config.DistributionCapabilities
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.provisioning.AccessRefreshEpoch
import com.VeldaVan.cpstunnel.vpn.TunnelState
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private lateinit var settings: TunnelSettingsRepository
    private lateinit var distribution: DistributionCapabilities
    private lateinit var accessRefreshEpoch: AccessRefreshEpoch
    private var visibleAccountRefreshJob: Job? = null
    private var quotaRefreshJob: Job? = null
    private var paymentCreateJob: Job? = null
    /**
     * Zero lets the first unforced refresh through.
     */
    private var lastQuotaRefreshAt = 0L

    private fun refreshVisibleAccountSnapshot(
        forceWhenTunnelActive: Boolean = true,
        retryOnceOnFailure: Boolean = true,
    ) {
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) return
        // An unforced refresh does nothing while the tunnel is connecting or connected.
        if (!forceWhenTunnelActive && TunnelState.current().status in setOf(
                TunnelState.Status.CONNECTING,
                TunnelState.Status.CONNECTED,
            )
        ) return
        if (visibleAccountRefreshJob?.isActive == true) {
            if (!forceWhenTunnelActive) return
            // A forced refresh replaces the running job instead of waiting for it.
            visibleAccountRefreshJob?.cancel()
        }
        visibleAccountRefreshJob = lifecycleScope.launch {
            loadVisibleAccountSnapshot(
                retryOnceOnFailure = retryOnceOnFailure,
                token = token,
                activity = this@MainActivity,
            )
        }
    }

    private fun refreshMonthlyQuota(force: Boolean, retryOnceOnFailure: Boolean) {
        // The ticket is taken when the refresh is requested, before the throttle and job checks,
        // and travels with the request into loadMonthlyQuota.
        val refreshTicket = accessRefreshEpoch.currentTicket()
        val now = System.currentTimeMillis()
        // Unforced refreshes are throttled to one per five seconds.
        if (!force && now - lastQuotaRefreshAt < 5_000L) return
        if (quotaRefreshJob?.isActive == true) return
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) return
        // The throttle window starts only once a request actually launches, so calls dropped for a
        // running job or a failed validation do not delay the next one.
        lastQuotaRefreshAt = now
        quotaRefreshJob = lifecycleScope.launch {
            loadMonthlyQuota(
                retryOnceOnFailure = retryOnceOnFailure,
                token = token,
                activity = this@MainActivity,
                force = force,
                refreshTicket = refreshTicket,
            )
        }
    }

    private fun refreshMonthlyQuota(force: Boolean) {
        refreshMonthlyQuota(force, retryOnceOnFailure = false)
    }

    private fun startTopUp(amountKopecks: Long, providerHint: String = "") {
        if (!distribution.externalPaymentsEnabled) return
        // A blank hint means the default provider from the current account is used. If the account
        // has no providers, the result is blank.
        val selectedProvider = providerHint.ifBlank { PaymentUiLogic.defaultProvider(TunnelState.current().account?.providers.orEmpty())?.id.orEmpty() }
        if (selectedProvider.isBlank()) {
            Toast.makeText(this, "Онлайн-оплата сейчас недоступна", Toast.LENGTH_LONG).show()
            return
        }
        val token = settings.token.trim()
        val serviceUrl = settings.serviceUrl.trim().trimEnd('/')
        if (ClientConfigValidator.validateProvisioning(serviceUrl, token) != null) {
            Toast.makeText(this, "Сначала дождитесь регистрации устройства", Toast.LENGTH_LONG).show()
            return
        }
        if (paymentCreateJob?.isActive == true) {
            Toast.makeText(this, "Платёж уже создаётся", Toast.LENGTH_SHORT).show()
            return
        }
        // A fresh key is made per top-up tap, before the coroutine starts, so every attempt inside
        // createPayment for this tap sends the same key. Dashes are removed, leaving 32 hex
        // characters.
        val idempotencyKey = UUID.randomUUID().toString().replace("-", "")
        paymentCreateJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                createPayment(this@MainActivity, token, amountKopecks, selectedProvider, idempotencyKey)
            }
            result.onSuccess { payment ->
                settings.pendingPaymentId = payment.paymentId
                settings.pendingPaymentProvider = payment.provider
                val confirmationUrl = payment.confirmationUrl.trim()
                // The confirmation URL is opened only if it passes the check against the service
                // URL. Otherwise the pending payment just saved is cleared again, so it is not
                // polled.
                if (ClientConfigValidator.isTrustedPaymentUrl(serviceUrl, confirmationUrl)) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(confirmationUrl)))
                } else {
                    settings.clearPendingPayment()
                    Toast.makeText(this@MainActivity, "Сервер вернул небезопасную ссылку оплаты", Toast.LENGTH_LONG).show()
                }
            }
            result.onFailure { error ->
                Toast.makeText(this@MainActivity, error.message?.takeIf { it.isNotBlank() } ?: "Не удалось создать платёж", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun refreshPendingPayment() {
        val paymentId = settings.pendingPaymentId
        val provider = settings.pendingPaymentProvider
        val token = settings.token.trim()
        // With no pending payment, or before provisioning, this falls back to a throttled quota
        // refresh.
        if (paymentId.isBlank() || provider.isBlank() || ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) {
            refreshMonthlyQuota(force = false)
            return
        }
        lifecycleScope.launch {
            val status = withContext(Dispatchers.IO) {
                fetchPaymentStatus(this@MainActivity, token, provider, paymentId)
            }
            status.onSuccess { payment ->
                configMessageState.value = "Платёж: ${PaymentUiLogic.statusLabel(payment.status)}"
                // Final states end the tracking of the pending payment.
                if (payment.status.lowercase(Locale.ROOT) in setOf("succeeded", "paid", "canceled", "cancelled", "failed", "error")) {
                    settings.clearPendingPayment()
                }
            }
            status.onFailure {
                configMessageState.value = "Проверка платежа временно недоступна"
            }
            // This runs after both success and failure. Forcing skips the five-second throttle,
            // but the call is still dropped while another quota job is active.
            refreshMonthlyQuota(force = true)
        }
    }
}
