// Stand-in for the operator's control API (the server behind the service URL), which can't be had
// here. A small HTTPS server on 127.0.0.1 (OkHttp's mockwebserver, certificate from okhttp-tls)
// that keeps devices, the one e-mail/password account, usage, node policy, manifest, payments,
// client-update releases, update events and diagnostics in memory and answers every path the
// app's clients call. Payments stay unpaid unless a test calls markPaid. Start it with
// ControlApiStub().start(); ControlApiTls makes the JVM trust its certificate.
package stubs

import android.content.Context
import android.provider.Settings
import com.VeldaVan.cpstunnel.device.DeviceIdentity
import com.VeldaVan.cpstunnel.device.DevicePairingClient
import com.VeldaVan.cpstunnel.device.DeviceRegistrationClient
import com.VeldaVan.cpstunnel.device.DeviceRegistrationPayload
import com.VeldaVan.cpstunnel.device.DeviceRegistrationResult
import java.net.InetAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ControlApiStub(
    /** Port of the Hysteria server every node points at (127.0.0.1). */
    val hysteriaPort: Int = 443,
    val accountEmail: String = "user@example.com",
    val accountPassword: String = "correct horse",
) : AutoCloseable {
    class Account(val email: String?) {
        var planCode = "free"
        var balanceKopecks = 0L
        var billingEnforced = false
        var admin = false
        /** Monthly Direct limit; null = unlimited. */
        var limitBytes: Long? = 10L shl 30
        var deviceLimit = 5
    }

    class Device(val id: Long, val installationId: String, val publicKey: String, val token: String, var account: Account) {
        var name = ""
        var model = ""
        var clientVersion = ""
        var lastSeenAt = Instant.now().toString()
        var uploadBytes = 0L
        var downloadBytes = 0L
        var revoked = false
        var policyRevision = 1L
        var mode = "automatic"
        var preferredNodeId = ""
        val usedBytes get() = uploadBytes + downloadBytes
    }

    class Node(val id: String, val name: String, val region: String, val russia: Boolean, var online: Boolean = true, var load: Int = 0)
    class Payment(val id: String, val provider: String, val amountKopecks: Long, val account: Account, var status: String = "pending")
    class Release(val id: Long, val versionCode: Long, val versionName: String, val apk: ByteArray, val mandatory: Boolean) {
        val sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    }

    private val server = MockWebServer()
    private val random = SecureRandom()
    private var nextId = 1L
    private val sharedAccount = Account(accountEmail)
    private val devices = mutableListOf<Device>()
    private val approved = mutableSetOf<String>()
    private val pairingCodes = mutableMapOf<String, Long>()
    /** Payments by id (the app's idempotency key). */
    val payments = mutableMapOf<String, Payment>()
    private val directKopecksPerGib = 500L
    /** The hosting's price of each unit above a meter's free limit, in rubles. */
    private val hostingRubPerUnit = mapOf("GB" to 1.5, "calls" to 0.0004, "GB*h" to 2.0)
    /** Path under the service URL where the billing provider's page is served. */
    var paymentPagePath = "/app/payment/"
    private val releases = mutableListOf<Release>()

    val nodes = mutableListOf(Node("de-1", "Германия", "DE", false), Node("nl-1", "Нидерланды", "NL", false, load = 40), Node("ru-1", "Москва", "RU", true))
    /** New devices wait for approval: register answers without a vpn_token. */
    var approvalRequired = false
    /** The whole API answers 503 while this is set. */
    var maintenance = false
    val loginCodes = mutableMapOf<String, Device>()
    /** Device-link codes a computer is showing, and the device that approved each. */
    val deviceLinks = mutableMapOf<String, Device?>()
    val updateEvents = mutableListOf<JSONObject>()
    /** The Range header of every APK download request (null for a whole-file request). */
    val downloadRanges = mutableListOf<String?>()
    val diagnostics = linkedMapOf<String, JSONObject>()

    val url: String get() = "https://localhost:${server.port}"

    fun start(): ControlApiStub {
        ControlApiTls.trustInJvm()
        server.useHttps(ControlApiTls.server.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@ControlApiStub) { route(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    // A client may still hold a kept-alive connection; the server stops accepting either way.
    override fun close() { runCatching { server.shutdown() } }

    @Synchronized fun device(token: String): Device = devices.first { it.token == token }
    @Synchronized fun account(token: String): Account = device(token).account

    /** Provisions a device directly (as an operator would) and returns its token. */
    @Synchronized fun createDevice(): String = newDevice(UUID.randomUUID().toString(), "").token

    /** Uses up the device's monthly limit. */
    @Synchronized fun exhaust(token: String) {
        val device = device(token)
        device.account.limitBytes = device.account.limitBytes ?: (1L shl 30)
        device.downloadBytes = device.account.limitBytes!! - device.uploadBytes
    }

    /** The billing provider's confirmation; the only way a payment becomes paid. */
    @Synchronized fun markPaid(paymentId: String) {
        val payment = payments.getValue(paymentId)
        if (payment.status != "succeeded") payment.account.balanceKopecks += payment.amountKopecks
        payment.status = "succeeded"
    }

    @Synchronized fun publishRelease(versionCode: Long, versionName: String, apk: ByteArray, mandatory: Boolean = false): Release =
        Release(nextId++, versionCode, versionName, apk, mandatory).also { releases += it }

    /** A computer asks to be linked: returns the code it would show. */
    @Synchronized fun createDeviceLinkCode(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = "CPS-" + (1..3).joinToString("-") { (1..4).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("") }
        return code.also { deviceLinks[it] = null }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.removePrefix("/api/v3/")
        val post = request.method == "POST"
        if (maintenance) return error(503, "MAINTENANCE", "Сервис на обслуживании")
        when {
            post && path == "device/register" -> return register(request, null)
            post && path == "device/pair" -> return register(request, json(request).optString("pairing_code"))
            post && path == "device/pairing-code/password" -> return pairingCode(json(request))
            !post && path == "client/manifest" -> return ok(manifest())
        }
        val token = (request.getHeader("X-CPS-Token") ?: request.getHeader("Authorization")?.removePrefix("Bearer "))?.trim()
        val device = devices.firstOrNull { it.token == token } ?: return error(401, "UNAUTHORIZED", "Устройство не зарегистрировано")
        if (device.revoked) return error(403, "DEVICE_REVOKED", "Доступ устройства отозван")
        device.lastSeenAt = Instant.now().toString()
        val parts = path.split('/')
        val response = when {
            post && path == "device/unlink-account" -> { device.account = Account(null); ok(JSONObject()) }
            path == "node-policy" -> nodePolicy(device, if (post) json(request) else null)
            !post && path == "account" -> ok(accountJson(device))
            !post && path == "usage" -> ok(JSONObject().put("used_bytes", device.usedBytes))
            !post && path == "admin/stats-allowed" -> ok(JSONObject().put("allowed", device.account.admin))
            !post && path == "admin/billing" -> if (device.account.admin) ok(adminBilling()) else error(403, "FORBIDDEN", "Нет доступа")
            !post && path == "account/devices" -> ok(devicesJson(device))
            post && parts.size == 4 && parts[0] == "account" && parts[1] == "devices" -> deviceAction(device, parts[2].toLongOrNull(), parts[3], json(request))
            post && path == "account/login-code" -> loginCode(device)
            post && path == "device-link/approve" -> approveLink(device, json(request).optString("code"))
            post && path == "payments" -> createPayment(device, json(request))
            !post && parts.size == 3 && parts[0] == "payments" -> payments[parts[2]]?.takeIf { it.account == device.account && it.provider == parts[1] }
                ?.let { ok(JSONObject().put("payment_id", it.id).put("provider", it.provider).put("status", it.status)) }
                ?: error(404, "PAYMENT_NOT_FOUND", "Платёж не найден")
            !post && path == "client-update/check" -> updateCheck(url.queryParameter("version_code")?.toLongOrNull() ?: 0L)
            !post && path == "client-update/download" -> download(request, url.queryParameter("id")?.toLongOrNull())
            post && path == "client-update/event" -> updateEvent(device, json(request))
            post && path == "client-diagnostics" -> diagnostic(request)
            else -> error(404, "NOT_FOUND", "Неизвестный запрос")
        }
        quotaHeaders(device).forEach { (name, value) -> response.setHeader(name, value) }
        return response.setHeader("X-CPS-Admin-Stats", if (device.account.admin) "1" else "0")
    }

    private fun newDevice(installationId: String, publicKey: String): Device =
        Device(nextId++, installationId, publicKey, "cps_" + UUID.randomUUID().toString().replace("-", ""), Account(null)).also { devices += it }

    private fun register(request: RecordedRequest, pairingCode: String?): MockResponse {
        val body = json(request)
        val payload = DeviceRegistrationPayload(
            installationId = body.optString("installation_id"), publicKeySpki = body.optString("public_key_spki"),
            nonce = body.optString("nonce"), timestampUnix = body.optLong("timestamp_unix"), platform = body.optString("platform"),
            deviceModel = body.optString("device_model"), osVersion = body.optString("os_version"),
            appVersion = body.optString("app_version"), androidId = body.optString("android_id"), schema = body.optInt("schema"),
        )
        val valid = runCatching {
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(payload.publicKeySpki)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(payload.canonicalText().toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(body.optString("signature")))
            }
        }.getOrDefault(false)
        if (!valid) return text(400, "Подпись устройства не прошла проверку")
        if (pairingCode != null) {
            val expires = pairingCodes.remove(pairingCode.trim())
            if (expires == null || expires < System.currentTimeMillis()) return text(400, "Код привязки недействителен или устарел")
        }
        val installation = payload.installationId.trim().lowercase()
        val device = devices.firstOrNull { it.installationId == installation && it.publicKey == payload.publicKeySpki.trim() }
            ?: newDevice(installation, payload.publicKeySpki.trim())
        device.model = payload.deviceModel
        device.clientVersion = payload.appVersion
        if (device.name.isBlank()) device.name = payload.deviceModel.ifBlank { "Android" }
        if (pairingCode != null) device.account = sharedAccount
        val response = JSONObject()
            .put("device_id", device.id.toString())
            .put("service_url", url)
            .put("yandex_function_url", "")
            .put("hysteria_server", "127.0.0.1:$hysteriaPort")
            .put("hysteria_sni", "localhost")
            .put("direct_limit_bytes", device.account.limitBytes ?: JSONObject.NULL)
            .put("relay_limit_bytes", JSONObject.NULL)
            .put("direct_rate_limit_mbps", 20)
            .put("access_scope", if (device.account.email == null) "anonymous_free" else "account")
            .put("direct_used_bytes", device.usedBytes)
            .put("direct_remaining_bytes", device.account.limitBytes?.let { (it - device.usedBytes).coerceAtLeast(0L) } ?: JSONObject.NULL)
            .put("relay_allowed", false)
            .put("registration_required_for_full_free", device.account.email == null)
        return ok(if (approvalRequired && installation !in approved) response else response.put("vpn_token", device.token))
    }

    /** Lets a device that waited for approval get its token on its next registration. */
    @Synchronized fun approveDevice(installationId: String) { approved += installationId.lowercase() }

    private fun pairingCode(body: JSONObject): MockResponse {
        if (!body.optString("email").trim().equals(accountEmail, true) || body.optString("password") != accountPassword) {
            return text(401, "Неверный e-mail или пароль")
        }
        return ok(JSONObject().put("pairing_code", createPairingCode()).put("expires_in_seconds", 600))
    }

    /** The cabinet's "add a device" code for the e-mail account, valid for ten minutes. */
    @Synchronized fun createPairingCode(): String =
        "%06d-%06d".format(random.nextInt(1_000_000), random.nextInt(1_000_000)).also { pairingCodes[it] = System.currentTimeMillis() + 600_000L }

    private fun manifest(): JSONObject {
        val apps = JSONArray().put(JSONObject().put("id", 1).put("package_name", "ru.sberbankmobile").put("display_name", "СберБанк")
            .put("category", "Банки").put("enabled", true))
        val prefixes = JSONArray().put(JSONObject().put("id", 2).put("prefix", "203.0.113.0/24").put("display_name", "Тестовая сеть")
            .put("category", "Сети").put("enabled", true))
        val hash = MessageDigest.getInstance("SHA-256").digest((apps.toString() + prefixes).toByteArray()).joinToString("") { "%02x".format(it) }
        return JSONObject().put("schema", 2).put("service_id", "stub").put("service_url", url).put("config_url", "$url/api/v3/client/manifest")
            .put("transports", JSONArray().put(JSONObject().put("id", "h2-1").put("type", "hysteria2").put("enabled", true).put("url", "")
                .put("priority", 100).put("weight", 1).put("server", "127.0.0.1:$hysteriaPort").put("sni", "localhost").put("auth_mode", "vpn-token")))
            .put("managed_exclusions", JSONObject().put("revision", 1).put("hash", hash).put("applications", apps)
                .put("domains", JSONArray()).put("ip_prefixes", prefixes))
    }

    private fun nodePolicy(device: Device, change: JSONObject?): MockResponse {
        if (change != null) {
            val mode = change.optString("mode", device.mode)
            val nodeId = change.optString("preferred_node_id")
            when {
                mode == "manual" && nodes.none { it.id == nodeId } ->
                    return MockResponse().setResponseCode(409).setBody(JSONObject().put("error", "UNKNOWN_NODE")
                        .put("message", "Сервер не найден").put("policy", policyJson(device)).toString())
                mode != "manual" && pick(mode == "automatic_ru") == null ->
                    return error(503, "SERVER_SELECTION_UNAVAILABLE", "Нет доступных серверов")
                mode !in setOf("automatic", "automatic_ru", "manual") -> return error(400, "BAD_MODE", "Неизвестный режим")
            }
            device.mode = mode
            device.preferredNodeId = if (mode == "manual") nodeId else ""
            device.policyRevision++
        }
        val policy = policyJson(device)
        if (change != null) policy.put("effective", JSONObject().put("selection_mode", device.mode))
        return ok(policy)
    }

    private fun pick(russia: Boolean): Node? = nodes.filter { it.online && it.russia == russia }.minByOrNull { it.load }

    private fun policyJson(device: Device): JSONObject {
        val assigned = if (device.mode == "manual") device.preferredNodeId else pick(device.mode == "automatic_ru")?.id.orEmpty()
        val list = JSONArray()
        nodes.forEach {
            list.put(JSONObject().put("id", it.id).put("name", it.name).put("region", it.region).put("server", "127.0.0.1:$hysteriaPort")
                .put("sni", "localhost").put("public_ip", "127.0.0.1").put("status", if (it.online) "online" else "offline")
                .put("selectable", it.online).put("is_russia", it.russia).put("active_sessions", it.load).put("capacity", 100).put("load_percent", it.load))
        }
        return JSONObject().put("revision", device.policyRevision).put("can_select_node", true).put("yandex_fallback_allowed", false)
            .put("mode", device.mode).put("preferred_node_id", device.preferredNodeId).put("assigned_node_id", assigned).put("nodes", list)
            .put("fallback", JSONArray(nodes.filter { it.online && it.id != assigned }.map { it.id }))
    }

    private fun quotaHeaders(device: Device): Map<String, String> {
        val limit = device.account.limitBytes
        return mapOf(
            "X-CPS-Usage-Period" to YearMonth.now(ZoneOffset.UTC).toString(),
            "X-CPS-Usage-Bytes" to device.usedBytes.toString(),
            "X-CPS-Upload-Bytes" to device.uploadBytes.toString(),
            "X-CPS-Download-Bytes" to device.downloadBytes.toString(),
            "X-CPS-Usage-As-Of" to Instant.now().toString(),
        ) + if (limit == null) mapOf("X-CPS-Quota-Unlimited" to "1") else mapOf(
            "X-CPS-Limit-Bytes" to limit.toString(),
            "X-CPS-Remaining-Bytes" to (limit - device.usedBytes).coerceAtLeast(0L).toString(),
        )
    }

    private fun accountJson(device: Device): JSONObject {
        val account = device.account
        val remaining = account.limitBytes?.let { (it - device.usedBytes).coerceAtLeast(0L) }
        // Direct traffic at its per-GiB rate, charged only where billing is enforced; relay carries nothing here.
        val cost = if (account.billingEnforced) device.usedBytes * directKopecksPerGib / (1L shl 30) else 0L
        val direct = JSONObject().put("enabled", true).put("used_bytes", device.usedBytes).put("limit_bytes", account.limitBytes ?: JSONObject.NULL)
            .put("remaining_bytes", remaining ?: JSONObject.NULL).put("exhausted", remaining == 0L).put("kopecks_per_gib", directKopecksPerGib)
            .put("estimated_cost_kopecks", cost).put("rate_limit_mbps", 20)
        return JSONObject().put("balance_kopecks", account.balanceKopecks).put("direct_kopecks_per_gib", directKopecksPerGib).put("relay_kopecks_per_gib", 1500)
            .put("debited_kopecks_month", cost)
            .put("low_balance_kopecks", 10_000).put("billing_enforced", account.billingEnforced).put("updated_at", Instant.now().toString())
            .put("cabinet_url", "$url/account").put("top_up_url", "$url/account").put("direct_bytes_month", device.usedBytes)
            .put("providers", JSONArray().put(JSONObject().put("id", "yookassa").put("name", "ЮKassa").put("is_default", true)
                .put("payment_methods", JSONArray().put("bank_card").put("sbp"))))
            .put("plan", if (account.planCode == "free") "FREE" else "PAID").put("account_email", account.email.orEmpty())
            .put("billing_plan_code", account.planCode).put("device_id", device.id.toString())
            .put("access_scope", if (account.email == null) "anonymous_free" else "account")
            .put("registration_required_for_full_free", account.email == null).put("admin_device", account.admin)
            .put("direct_rate_limit_mbps", 20).put("direct", direct).put("relay", JSONObject().put("enabled", false))
            .put("device_count", devices.count { it.account == account }).put("device_limit", account.deviceLimit)
    }

    private fun adminBilling(): JSONObject {
        fun meter(used: Double, free: Double, unit: String) = JSONObject().put("used", used).put("free_limit", free)
            .put("remaining", (free - used).coerceAtLeast(0.0)).put("paid", (used - free).coerceAtLeast(0.0))
            .put("percent", (used * 100 / free).coerceAtMost(100.0)).put("exceeded", used > free)
            .put("approx_paid_cost_rub", (used - free).coerceAtLeast(0.0) * hostingRubPerUnit.getValue(unit)).put("unit", unit)
        val bytes = devices.sumOf { it.usedBytes }.toDouble() / (1L shl 30)
        val meters = listOf(meter(bytes, 100.0, "GB"), meter(0.0, 1_000_000.0, "calls"), meter(0.0, 10.0, "GB*h"))
        return JSONObject().put("period", YearMonth.now(ZoneOffset.UTC).toString()).put("synced_at", Instant.now().toString()).put("stale", false)
            .put("currency", "RUB").put("actual_cost", meters.sumOf { it.getDouble("approx_paid_cost_rub") }).put("actual_credit", 0.0).put("actual_expense", 0.0)
            .put("egress", meters[0]).put("function_calls", meters[1])
            .put("function_gb_hours", meters[2]).put("configured", true).put("available", true).put("error", "")
    }

    private fun devicesJson(caller: Device): JSONObject {
        val list = JSONArray()
        devices.filter { it.account == caller.account }.forEach {
            list.put(JSONObject().put("id", it.id).put("name", it.name).put("model", it.model).put("platform", "android")
                .put("client_version", it.clientVersion).put("is_current", it == caller).put("online", it == caller)
                .put("last_seen_at", it.lastSeenAt).put("last_transport", "Direct").put("last_node_name", "")
                .put("month", JSONObject().put("direct_rx", it.downloadBytes).put("direct_tx", it.uploadBytes).put("relay_rx", 0).put("relay_tx", 0)))
        }
        return JSONObject().put("limit", caller.account.deviceLimit).put("devices", list)
    }

    private fun deviceAction(caller: Device, id: Long?, action: String, body: JSONObject): MockResponse {
        val target = devices.firstOrNull { it.id == id && it.account == caller.account } ?: return error(404, "DEVICE_NOT_FOUND", "Устройство не найдено")
        when (action) {
            "rename" -> target.name = body.optString("name").trim().ifBlank { return error(400, "BAD_NAME", "Пустое имя") }.take(64)
            "detach" -> target.account = Account(null)
            else -> return error(404, "NOT_FOUND", "Неизвестный запрос")
        }
        return ok(JSONObject())
    }

    private fun loginCode(device: Device): MockResponse {
        val code = "%08d".format(random.nextInt(100_000_000))
        loginCodes[code] = device
        return ok(JSONObject().put("code", code).put("expires_in_seconds", 300))
    }

    private fun approveLink(device: Device, code: String): MockResponse {
        if (code !in deviceLinks || deviceLinks[code] != null) return error(404, "LINK_NOT_FOUND", "Код не найден или уже использован")
        deviceLinks[code] = device
        return ok(JSONObject())
    }

    private fun createPayment(device: Device, body: JSONObject): MockResponse {
        val amount = body.optLong("amount_kopecks")
        val provider = body.optString("provider")
        val key = body.optString("idempotency_key").ifBlank { UUID.randomUUID().toString() }
        if (amount !in 1_000L..10_000_000L) return error(400, "BAD_AMOUNT", "Сумма должна быть от 10 до 100000 ₽")
        if (provider != "yookassa") return error(400, "BAD_PROVIDER", "Способ оплаты недоступен")
        val payment = payments.getOrPut(key) { Payment(key, provider, amount, device.account) }
        return ok(JSONObject().put("payment_id", payment.id).put("provider", provider).put("status", payment.status)
            .put("confirmation_url", "$url$paymentPagePath${payment.id}"))
    }

    private fun updateCheck(versionCode: Long): MockResponse {
        val release = releases.filter { it.versionCode > versionCode }.maxByOrNull { it.versionCode }
            ?: return ok(JSONObject().put("release", JSONObject.NULL))
        return ok(JSONObject().put("release", JSONObject().put("release_id", release.id).put("version_code", release.versionCode)
            .put("version_name", release.versionName).put("sha256", release.sha256).put("size_bytes", release.apk.size)
            .put("mandatory", release.mandatory).put("notes", "").put("published_at", Instant.now().toString())
            .put("download_url", "$url/api/v3/client-update/download?id=${release.id}").put("download_urls", JSONArray())))
    }

    private fun download(request: RecordedRequest, id: Long?): MockResponse {
        val release = releases.firstOrNull { it.id == id } ?: return error(404, "RELEASE_NOT_FOUND", "Обновление не найдено")
        downloadRanges += request.getHeader("Range")
        val size = release.apk.size
        val range = request.getHeader("Range")?.let { Regex("bytes=(\\d+)-").matchEntire(it.trim()) }?.groupValues?.get(1)?.toIntOrNull()
        val ifRange = request.getHeader("If-Range")
        val response = MockResponse().setHeader("X-CPS-SHA256", release.sha256).setHeader("ETag", "\"sha256-${release.sha256}\"")
        if (range == null || (ifRange != null && ifRange != "\"sha256-${release.sha256}\""))
            return response.setBody(Buffer().write(release.apk))
        if (range >= size) return response.setResponseCode(416).setHeader("Content-Range", "bytes */$size")
        return response.setResponseCode(206).setHeader("Content-Range", "bytes $range-${size - 1}/$size")
            .setBody(Buffer().write(release.apk, range, size - range))
    }

    private fun updateEvent(device: Device, body: JSONObject): MockResponse {
        val events = setOf("available", "download_started", "download_failed", "verified", "verify_failed", "install_prompted", "installed")
        if (body.optString("event") !in events || releases.none { it.id == body.optLong("release_id") })
            return error(400, "BAD_EVENT", "Неизвестное событие обновления")
        updateEvents += JSONObject(body.toString()).put("device_id", device.id)
        return ok(JSONObject())
    }

    private fun diagnostic(request: RecordedRequest): MockResponse {
        if (request.bodySize > 64_000) return error(413, "TOO_LARGE", "Отчёт слишком большой")
        val body = runCatching { json(request) }.getOrNull()?.takeIf { it.optString("report_id").isNotBlank() }
            ?: return error(400, "BAD_REPORT", "Некорректный отчёт")
        diagnostics.putIfAbsent(body.getString("report_id"), body)
        return ok(JSONObject())
    }

    private fun json(request: RecordedRequest): JSONObject = JSONObject(request.body.clone().readUtf8().ifBlank { "{}" })

    private fun ok(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun text(code: Int, message: String) = MockResponse().setResponseCode(code).setBody(message)

    private fun error(code: Int, error: String, message: String) =
        ok(JSONObject().put("error", error).put("message", message)).setResponseCode(code)
}

/**
 * Registers this Robolectric app as a device through the project's own DeviceIdentity and
 * DeviceRegistrationClient (call AndroidKeyStoreStandIn.install() first).
 */
fun ControlApiStub.registerDevice(context: Context, appVersion: String = "0.8.72"): DeviceRegistrationResult {
    val identity = identity(context)
    return DeviceRegistrationClient(url).use { it.register(identity.signedRegistration(appVersion)) { identity.signedRegistration(appVersion) } }
}

/** Signs in with the stub's e-mail/password and pairs this app to that account, as the app's login does. */
fun ControlApiStub.pairDevice(context: Context, appVersion: String = "0.8.72"): DeviceRegistrationResult =
    DevicePairingClient(url).use {
        it.pair(identity(context).signedRegistration(appVersion), it.pairingCodeWithPassword(accountEmail, accountPassword).code)
    }

/** The app's device identity; gives ANDROID_ID a value when the emulated device has none. */
fun identity(context: Context): DeviceIdentity {
    if (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty().length < 4) {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }
    return DeviceIdentity(context)
}
