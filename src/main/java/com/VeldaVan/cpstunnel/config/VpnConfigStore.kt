/*
 * Persists the VPN client's settings, auth token and cached server data for one app install. The
 * token goes through a repository that encrypts it with an Android Keystore cipher. Most other
 * values go through a DataStore-backed settings object that migrates the keys listed in the
 * companion from the "cps_tunnel" SharedPreferences file. The constructor runs three migrations in
 * a fixed order: legacy token first, then legacy gateway keys to function keys, then the settings
 * migration. Caches tied to a server (function URL, Hysteria endpoint, node policy) are stored
 * with the canonical service URL they came from. Reads for any other service URL return null.
 */
package com.VeldaVan.cpstunnel.config

import android.content.Context
import android.content.SharedPreferences

import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import com.VeldaVan.cpstunnel.billing.AccountSnapshotCacheCodec
import com.VeldaVan.cpstunnel.network.TrustedWifiSsidCodec
import com.VeldaVan.cpstunnel.provisioning.HysteriaEndpoint
import com.VeldaVan.cpstunnel.provisioning.NodePolicy
import com.VeldaVan.cpstunnel.provisioning.NodePolicyCachePolicy
import com.VeldaVan.cpstunnel.provisioning.NodePolicyCodec
import com.VeldaVan.cpstunnel.vpn.AdminBillingCacheCodec
import com.VeldaVan.cpstunnel.vpn.AdminBillingSnapshot
import com.VeldaVan.cpstunnel.vpn.MonthlyQuotaCacheCodec
import com.VeldaVan.cpstunnel.vpn.MonthlyQuotaSnapshot
import com.VeldaVan.cpstunnel.vpn.QuotaNotificationStateCodec

class VpnConfigStore(context: Context) {
    /**
     * Main preferences file. It backs the stable-identity flag, acts as the token storage's second
     * file and is the migration source for the settings store.
     */
    private val prefs = context.getSharedPreferences("cps_tunnel", Context.MODE_PRIVATE)
    /**
     * Token storage reads both the legacy "cps_secure_token" file and the main prefs, so
     * migrateLegacy in init can move an old token over.
     */
    private val tokenRepository = run {
        val legacySecurePrefs = context.getSharedPreferences("cps_secure_token", Context.MODE_PRIVATE)
        SecureTokenRepository(
            storage = SharedPreferencesTokenStorage(legacySecurePrefs, prefs),
            cipher = AndroidKeystoreTokenCipher(),
        )
    }
    /**
     * Nothing touches this lazy store before ensureMigrated at the end of init, so it is created
     * only after the legacy gateway keys have been rewritten in prefs.
     */
    private val settings by lazy {
        ClientSettingsDataStore(
            context.applicationContext,
            prefs,
            DATASTORE_MIGRATION_KEYS,
        )
    }

    init {
        tokenRepository.migrateLegacy()
        // A null result means there are no usable legacy gateway values, and then nothing is
        // copied.
        val legacyFunctions = TransportCacheMigration.fromLegacy(
            legacyUrl = prefs.getString(KEY_LEGACY_GATEWAY_URL, null),
            legacyServiceUrl = prefs.getString(KEY_LEGACY_GATEWAY_SERVICE_URL, null),
        )
        val editor = prefs.edit()
        // An existing non-blank functions URL always wins over legacy data. The legacy keys below
        // are removed either way, so this copy can happen at most once.
        if (prefs.getString(KEY_FUNCTIONS_URL, "").orEmpty().isBlank() && legacyFunctions != null) {
            editor.putString(KEY_FUNCTIONS_URL, legacyFunctions.url)
            editor.putString(KEY_FUNCTIONS_SERVICE_URL, legacyFunctions.serviceUrl)
        }
        editor
            .remove(KEY_LEGACY_GATEWAY_URL)
            .remove(KEY_LEGACY_GATEWAY_SERVICE_URL)
            .apply()
        // apply() updates the in-memory prefs at once, so the migration sees the copied functions
        // keys even before the disk write finishes.
        settings.ensureMigrated()
    }

    var serviceUrl: String
        get() = settings.string(KEY_SERVICE_URL, "https://api.vpn-service.example")
        set(value) = settings.putString(KEY_SERVICE_URL, value.trim().trimEnd('/'))

    /**
     * Setter trims the new value and compares it with the stored token. Token-scoped caches are
     * wiped only on a real change, so saving "abc " over "abc" keeps them.
     */
    var token: String
        get() = tokenRepository.read()
        set(value) {
            val newToken = value.trim()
            val previousToken = tokenRepository.read()
            tokenRepository.write(newToken)
            if (previousToken != newToken) clearTokenScopedSnapshots()
        }

    /**
     * Kept directly in prefs, outside the settings store and its migration set. Token changes do
     * not clear it.
     */
    var stableDeviceIdentityBound: Boolean
        get() = prefs.getBoolean(KEY_STABLE_DEVICE_IDENTITY_BOUND, false)
        set(value) = prefs.edit().putBoolean(KEY_STABLE_DEVICE_IDENTITY_BOUND, value).apply()


    /**
     * Drops every cache that belongs to the current account: admin flags and billing, account,
     * quota and quota-notification state, node policy and pending payment. Function-URL and
     * Hysteria caches and user preferences survive.
     */
    fun clearTokenScopedSnapshots() {
        settings.remove(
            KEY_ADMIN_STATS_ALLOWED,
            KEY_ADMIN_BILLING,
            KEY_ACCOUNT_SNAPSHOT,
            KEY_MONTHLY_QUOTA,
            KEY_QUOTA_NOTIFICATION_STATE,
            KEY_NODE_POLICY,
            KEY_NODE_POLICY_SERVICE_URL,
            KEY_PENDING_PAYMENT_ID,
            KEY_PENDING_PAYMENT_PROVIDER,
        )
    }

    /**
     * Setting this to false also deletes cached admin billing, so no billing snapshot outlives the
     * permission.
     */
    var adminStatsAllowed: Boolean
        get() = settings.boolean(KEY_ADMIN_STATS_ALLOWED, false)
        set(value) {
            settings.putBoolean(KEY_ADMIN_STATS_ALLOWED, value)
            if (!value) settings.remove(KEY_ADMIN_BILLING)
        }

    /**
     * A blank stored string becomes null before decoding, so the codec never sees an empty value.
     * The same pattern is used for the other snapshot caches.
     */
    fun cachedAdminBilling(): AdminBillingSnapshot? =
        AdminBillingCacheCodec.decode(settings.string(KEY_ADMIN_BILLING).takeIf { it.isNotBlank() })

    fun cacheAdminBilling(snapshot: AdminBillingSnapshot) {
        settings.putString(KEY_ADMIN_BILLING, AdminBillingCacheCodec.encode(snapshot))
    }


    var showTrafficInNotification: Boolean
        get() = settings.boolean(KEY_SHOW_TRAFFIC_NOTIFICATION, true)
        set(value) = settings.putBoolean(KEY_SHOW_TRAFFIC_NOTIFICATION, value)

    var networkMonitorEnabled: Boolean
        get() = settings.boolean(KEY_NETWORK_MONITOR_ENABLED, false)
        set(value) = settings.putBoolean(KEY_NETWORK_MONITOR_ENABLED, value)

    var vpnDesiredEnabled: Boolean
        get() = settings.boolean(KEY_VPN_DESIRED_ENABLED, false)
        set(value) = settings.putBoolean(KEY_VPN_DESIRED_ENABLED, value)

    /**
     * An unknown or corrupt stored name makes valueOf throw. That falls back to AUTO, and reads
     * and writes both pass through RelayFeature.effectiveMode.
     */
    var connectionMode: ConnectionMode
        get() = RelayFeature.effectiveMode(runCatching {
            ConnectionMode.valueOf(settings.string(KEY_CONNECTION_MODE, ConnectionMode.AUTO.name))
        }.getOrDefault(ConnectionMode.AUTO))
        set(value) {
            settings.putString(KEY_CONNECTION_MODE, RelayFeature.effectiveMode(value).name)
        }

    var networkModeNotifications: Boolean
        get() = settings.boolean(KEY_NETWORK_MODE_NOTIFICATIONS, true)
        set(value) = settings.putBoolean(KEY_NETWORK_MODE_NOTIFICATIONS, value)

    var advancedMode: Boolean
        get() = settings.boolean(KEY_ADVANCED_MODE, false)
        set(value) = settings.putBoolean(KEY_ADVANCED_MODE, value)

    var trustedWifiEnabled: Boolean
        get() = settings.boolean(KEY_TRUSTED_WIFI_ENABLED, false)
        set(value) = settings.putBoolean(KEY_TRUSTED_WIFI_ENABLED, value)

    var trustedWifiSsids: Set<String>
        get() = TrustedWifiSsidCodec.decode(settings.string(KEY_TRUSTED_WIFI_SSIDS))
        set(value) = settings.putString(KEY_TRUSTED_WIFI_SSIDS, TrustedWifiSsidCodec.encode(value))

    var onboardingCompleted: Boolean
        get() = settings.boolean(KEY_ONBOARDING_COMPLETED, false)
        set(value) = settings.putBoolean(KEY_ONBOARDING_COMPLETED, value)

    /**
     * Runs only once per install: later calls return at the initialized flag. A fresh install
     * starts with onboarding not completed. An existing install is marked completed, so upgrading
     * users skip it.
     */
    fun initializeOnboardingForInstall(isFreshInstall: Boolean) {
        if (settings.boolean(KEY_ONBOARDING_INITIALIZED, false)) return
        settings.putBoolean(KEY_ONBOARDING_COMPLETED, !isFreshInstall)
        settings.putBoolean(KEY_ONBOARDING_INITIALIZED, true)
    }

    /**
     * Getter normalises whatever is stored and writes the corrected value back when it differed,
     * so later reads see the normalised number.
     */
    var networkConfirmSeconds: Int
        get() {
            val raw = settings.int(KEY_NETWORK_CONFIRM_SECONDS, NetworkConfirmSetting.DEFAULT_SECONDS)
            val normalized = NetworkConfirmSetting.normalizeSeconds(raw)
            if (raw != normalized) settings.putInt(KEY_NETWORK_CONFIRM_SECONDS, normalized)
            return normalized
        }
        set(value) = settings.putInt(KEY_NETWORK_CONFIRM_SECONDS, NetworkConfirmSetting.normalizeSeconds(value))

    fun cachedMonthlyQuota(): MonthlyQuotaSnapshot? =
        MonthlyQuotaCacheCodec.decode(settings.string(KEY_MONTHLY_QUOTA).takeIf { it.isNotBlank() })

    fun cacheMonthlyQuota(snapshot: MonthlyQuotaSnapshot) {
        settings.putString(KEY_MONTHLY_QUOTA, MonthlyQuotaCacheCodec.encode(snapshot))
    }

    fun cachedAccount(): AccountSnapshot? =
        AccountSnapshotCacheCodec.decode(settings.string(KEY_ACCOUNT_SNAPSHOT).takeIf { it.isNotBlank() })

    fun cacheAccount(snapshot: AccountSnapshot) {
        settings.putString(KEY_ACCOUNT_SNAPSHOT, AccountSnapshotCacheCodec.encode(snapshot))
    }

    /**
     * Trimmed on write. clearPendingPayment and any token change both remove it along with the
     * provider.
     */
    var pendingPaymentId: String
        get() = settings.string(KEY_PENDING_PAYMENT_ID)
        set(value) = settings.putString(KEY_PENDING_PAYMENT_ID, value.trim())

    var pendingPaymentProvider: String
        get() = settings.string(KEY_PENDING_PAYMENT_PROVIDER)
        set(value) = settings.putString(KEY_PENDING_PAYMENT_PROVIDER, value.trim())

    fun clearPendingPayment() {
        settings.remove(KEY_PENDING_PAYMENT_ID, KEY_PENDING_PAYMENT_PROVIDER)
    }

    /**
     * Only one encoded string is stored. Decoding it against the requested period is left to
     * QuotaNotificationStateCodec.
     */
    fun quotaNotifiedThresholds(period: String): Set<Int> =
        QuotaNotificationStateCodec.decode(settings.string(KEY_QUOTA_NOTIFICATION_STATE).takeIf { it.isNotBlank() }, period)

    /**
     * Reads the current set for the period and adds the threshold; adding one already present
     * changes nothing. The value is re-encoded from this period and set alone, replacing whatever
     * was stored for another period.
     */
    fun markQuotaThreshold(period: String, threshold: Int) {
        val updated = quotaNotifiedThresholds(period) + threshold
        settings.putString(KEY_QUOTA_NOTIFICATION_STATE, QuotaNotificationStateCodec.encode(period, updated))
    }

    /**
     * Throws IllegalArgumentException before writing anything if the function URL fails
     * validation. The service URL is stored in canonical form so cachedFunctionsFor can match it.
     */
    fun cacheFunctions(serviceUrl: String, functionUrl: String) {
        require(ClientConfigValidator.isValidFunctionUrl(functionUrl)) { "Некорректный адрес обхода" }
        settings.putString(KEY_FUNCTIONS_URL, functionUrl.trim())
        settings.putString(KEY_FUNCTIONS_SERVICE_URL, serviceUrl.trim().trimEnd('/'))
    }

    fun cachedFunctionsFor(serviceUrl: String): String? {
        val canonicalServiceUrl = serviceUrl.trim().trimEnd('/')
        val cachedServiceUrl = settings.string(KEY_FUNCTIONS_SERVICE_URL)
        val cachedFunctionUrl = settings.string(KEY_FUNCTIONS_URL)
        return cachedFunctionUrl.takeIf {
            cachedServiceUrl == canonicalServiceUrl &&
                ClientConfigValidator.isValidFunctionUrl(it)
        }
    }

    /**
     * Unlike cacheFunctions, the endpoint is not validated here. cachedHysteriaFor rejects blank
     * fields on read instead.
     */
    fun cacheHysteria(serviceUrl: String, endpoint: HysteriaEndpoint) {
        settings.putString(KEY_HYSTERIA_SERVER, endpoint.server.trim())
        settings.putString(KEY_HYSTERIA_SNI, endpoint.sni.trim())
        settings.putString(KEY_HYSTERIA_SERVICE_URL, serviceUrl.trim().trimEnd('/'))
    }

    /**
     * Looks up the current policy for this service URL; it is null when none is stored, another
     * service owns it or it fails to decode. NodePolicyCachePolicy then judges the incoming
     * revision against it. A false return means nothing was written.
     */
    fun cacheNodePolicy(serviceUrl: String, policy: NodePolicy): Boolean {
        val canonicalServiceUrl = serviceUrl.trim().trimEnd('/')
        val current = cachedNodePolicy(canonicalServiceUrl)
        if (!NodePolicyCachePolicy.shouldAccept(current?.revision, policy.revision)) return false
        settings.putString(KEY_NODE_POLICY, NodePolicyCodec.encode(policy))
        settings.putString(KEY_NODE_POLICY_SERVICE_URL, canonicalServiceUrl)
        return true
    }

    /**
     * Decoding errors are swallowed into null, so a corrupt entry reads the same as no entry.
     */
    fun cachedNodePolicy(serviceUrl: String): NodePolicy? {
        val canonicalServiceUrl = serviceUrl.trim().trimEnd('/')
        if (settings.string(KEY_NODE_POLICY_SERVICE_URL) != canonicalServiceUrl) return null
        val encoded = settings.string(KEY_NODE_POLICY).takeIf { it.isNotBlank() } ?: return null
        return runCatching { NodePolicyCodec.decode(encoded) }.getOrNull()
    }

    fun clearNodePolicy() {
        settings.remove(KEY_NODE_POLICY, KEY_NODE_POLICY_SERVICE_URL)
    }

    /**
     * Both server and SNI must be non-blank, otherwise the whole endpoint is treated as absent.
     */
    fun cachedHysteriaFor(serviceUrl: String): HysteriaEndpoint? {
        val canonicalServiceUrl = serviceUrl.trim().trimEnd('/')
        if (settings.string(KEY_HYSTERIA_SERVICE_URL) != canonicalServiceUrl) return null
        val endpoint = HysteriaEndpoint(
            server = settings.string(KEY_HYSTERIA_SERVER),
            sni = settings.string(KEY_HYSTERIA_SNI),
        )
        return endpoint.takeIf { it.server.isNotBlank() && it.sni.isNotBlank() }
    }
    companion object {
        private const val KEY_FUNCTIONS_URL = "functions_url"
        private const val KEY_FUNCTIONS_SERVICE_URL = "functions_service_url"
        private const val KEY_HYSTERIA_SERVER = "hysteria_server_v2"
        private const val KEY_HYSTERIA_SNI = "hysteria_sni_v2"
        private const val KEY_HYSTERIA_SERVICE_URL = "hysteria_service_url_v2"
        private const val KEY_NODE_POLICY = "node_policy_v1"
        private const val KEY_NODE_POLICY_SERVICE_URL = "node_policy_service_url_v1"
        /**
         * Legacy gateway keys are read only by the init migration, which then deletes them.
         */
        private const val KEY_LEGACY_GATEWAY_URL = "gateway_url"
        private const val KEY_LEGACY_GATEWAY_SERVICE_URL = "gateway_service_url"
        private const val KEY_SERVICE_URL = "service_url"
        private const val KEY_ADMIN_STATS_ALLOWED = "admin_stats_allowed_v1"
        private const val KEY_ADMIN_BILLING = "admin_billing_v1"
        private const val KEY_SHOW_TRAFFIC_NOTIFICATION = "show_traffic_notification"
        private const val KEY_NETWORK_MONITOR_ENABLED = "network_monitor_enabled"
        private const val KEY_VPN_DESIRED_ENABLED = "vpn_desired_enabled_v1"
        private const val KEY_CONNECTION_MODE = "connection_mode_v1"
        private const val KEY_NETWORK_MODE_NOTIFICATIONS = "network_mode_notifications"
        private const val KEY_ADVANCED_MODE = "advanced_mode_v1"
        private const val KEY_TRUSTED_WIFI_ENABLED = "trusted_wifi_enabled_v1"
        private const val KEY_TRUSTED_WIFI_SSIDS = "trusted_wifi_ssids_v1"
        private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed_v1"
        private const val KEY_ONBOARDING_INITIALIZED = "onboarding_initialized_v1"
        private const val KEY_STABLE_DEVICE_IDENTITY_BOUND = "stable_device_identity_bound_v1"
        private const val KEY_NETWORK_CONFIRM_SECONDS = "network_confirm_seconds"
        private const val KEY_MONTHLY_QUOTA = "monthly_quota_v1"
        private const val KEY_ACCOUNT_SNAPSHOT = "account_snapshot_v1"
        private const val KEY_PENDING_PAYMENT_ID = "pending_payment_id_v1"
        private const val KEY_PENDING_PAYMENT_PROVIDER = "pending_payment_provider_v1"
        private const val KEY_QUOTA_NOTIFICATION_STATE = "quota_notification_state_v1"

        /**
         * Keys the settings store migrates out of the main prefs. The stable-identity key is
         * deliberately absent because it stays in prefs.
         */
        internal val DATASTORE_MIGRATION_KEYS = setOf(
            KEY_SERVICE_URL,
            KEY_FUNCTIONS_URL,
            KEY_FUNCTIONS_SERVICE_URL,
            KEY_HYSTERIA_SERVER,
            KEY_HYSTERIA_SNI,
            KEY_HYSTERIA_SERVICE_URL,
            KEY_NODE_POLICY,
            KEY_NODE_POLICY_SERVICE_URL,
            KEY_ADMIN_STATS_ALLOWED,
            KEY_ADMIN_BILLING,
            KEY_SHOW_TRAFFIC_NOTIFICATION,
            KEY_NETWORK_MONITOR_ENABLED,
            KEY_VPN_DESIRED_ENABLED,
            KEY_CONNECTION_MODE,
            KEY_NETWORK_MODE_NOTIFICATIONS,
            KEY_ADVANCED_MODE,
            KEY_TRUSTED_WIFI_ENABLED,
            KEY_TRUSTED_WIFI_SSIDS,
            KEY_ONBOARDING_COMPLETED,
            KEY_ONBOARDING_INITIALIZED,
            KEY_NETWORK_CONFIRM_SECONDS,
            KEY_MONTHLY_QUOTA,
            KEY_ACCOUNT_SNAPSHOT,
            KEY_PENDING_PAYMENT_ID,
            KEY_PENDING_PAYMENT_PROVIDER,
            KEY_QUOTA_NOTIFICATION_STATE,
            KEY_LEGACY_GATEWAY_URL,
            KEY_LEGACY_GATEWAY_SERVICE_URL,
        )
    }
}
