/*
 * Tests the control API clients against a ControlApiStub started afresh for every test, talking to
 * it over HTTP at stub.url. The clients covered are device registration and pairing, the functions
 * client, ControlPlaneClient, NodePolicyClient and the manifest repository. Each test changes stub
 * state, such as maintenance, revocation, approval, offline nodes or paid payments, and then
 * checks either the returned values or the typed exception and its status. Some tests close the
 * stub partway through, so that later calls fail with an I/O error instead of an HTTP status.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.device.DevicePairingClient
import com.VeldaVan.cpstunnel.device.DevicePairingHttpException
import com.VeldaVan.cpstunnel.exclusions.ManagedExclusionPolicyCodec
import com.VeldaVan.cpstunnel.network.ControlApiRoutePolicy
import com.VeldaVan.cpstunnel.provisioning.NodePolicyClient
import com.VeldaVan.cpstunnel.provisioning.NodePolicyHttpException
import com.VeldaVan.cpstunnel.provisioning.NodePolicyNetworkException
import com.VeldaVan.cpstunnel.provisioning.ProvisioningRepository
import com.VeldaVan.cpstunnel.provisioning.ServerSelectionUnavailableException
import com.VeldaVan.cpstunnel.provisioning.UnknownAdminServerException
import com.VeldaVan.cpstunnel.transport.FunctionsHttpException
import com.VeldaVan.cpstunnel.transport.OkHttpFunctionsClient
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStandIn
import stubs.ControlApiStub
import stubs.pairDevice
import stubs.registerDevice

/**
 * The Robolectric runner supplies the Application that registration, pairing identities and signed
 * payloads are built from.
 */
@RunWith(RobolectricTestRunner::class)
class ControlApiClientsTest {
    private val stub = ControlApiStub(hysteriaPort = 8443)

    @Before
    fun start() {
        // The key store is installed before the stub starts and before any test signs a
        // registration with the device identity.
        AndroidKeyStoreStandIn.install()
        stub.start()
    }

    @After
    fun stop() = stub.close()

    /**
     * Builds a functions client for the given token. The Boolean argument is passed as given, and
     * onAdmin receives the admin flag the client learns from its calls; it is false for a plain
     * device in accountUsageAndAdminThroughBothClients.
     */
    private fun client(token: String, onAdmin: (Boolean) -> Unit = {}) = OkHttpFunctionsClient(stub.url, token, true, onAdmin)

    /**
     * Runs the block and returns what it threw, cast to T. If the block succeeds, exceptionOrNull
     * is null and the safe cast gives null. If it throws another type, the cast also gives null.
     * Either way an AssertionError naming T is thrown, while a subclass of T passes.
     */
    private inline fun <reified T : Throwable> failure(block: () -> Unit): T =
        runCatching(block).exceptionOrNull() as? T ?: throw AssertionError("expected ${T::class.simpleName}")

    @Test
    fun registerPairAndUnlinkThroughTheDeviceClients() {
        val context = RuntimeEnvironment.getApplication()
        // Anonymous registration gives the free scope and the stub's Hysteria endpoint.
        val first = stub.registerDevice(context)
        assertEquals("127.0.0.1:8443", first.hysteriaServer)
        assertEquals("anonymous_free", first.accessScope)
        // The same installation and key get the same device back.
        assertEquals(first.vpnToken, stub.registerDevice(context).vpnToken)

        DevicePairingClient(stub.url).use { pairing ->
            assertEquals(401, failure<DevicePairingHttpException> { pairing.pairingCodeWithPassword(stub.accountEmail, "wrong") }.statusCode)
            val code = pairing.pairingCodeWithPassword(stub.accountEmail, stub.accountPassword).code
            // The payload is signed by this installation's identity for client version "0.8.72"
            // and is reused for both pairing attempts.
            val payload = stubs.identity(context).signedRegistration("0.8.72")
            val paired = pairing.pair(payload, code)
            assertEquals("account", paired.accessScope)
            // The paired token authorises account calls, which report the account's email.
            assertEquals(stub.accountEmail, client(paired.vpnToken).use { it.account() }.accountEmail)
            // A code is used once; a tampered payload fails the signature check.
            assertEquals(400, failure<DevicePairingHttpException> { pairing.pair(payload, code) }.statusCode)
            // Only deviceModel changes. The code is already spent, yet the expected message names
            // the signature, so the signature check is what rejects this attempt.
            val tampered = payload.copy(deviceModel = "other")
            assertTrue(failure<DevicePairingHttpException> { pairing.pair(tampered, code) }.message!!.contains("Подпись"))
            pairing.unlinkAccount(paired.vpnToken)
            // After unlinking, the same token still works, but it no longer belongs to an account:
            // the email comes back empty.
            assertEquals("", client(paired.vpnToken).use { it.account() }.accountEmail)
        }
    }

    @Test
    fun registrationWithoutVpnTokenFails() {
        // With approvalRequired set, registration gets no VPN token, and registerDevice turns that
        // into an IOException with this message.
        stub.approvalRequired = true
        val error = failure<IOException> { stub.registerDevice(RuntimeEnvironment.getApplication()) }
        assertEquals("Сервер не выдал доступ для устройства", error.message)
    }

    @Test
    fun accountUsageAndAdminThroughBothClients() {
        val token = stub.createDevice()
        // 100 uploaded + 900 downloaded = 1 000 used bytes, the figure both account().direct and
        // usage() must report.
        stub.device(token).apply { uploadBytes = 100; downloadBytes = 900 }
        var adminSeen: Boolean? = null
        client(token) { adminSeen = it }.use { api ->
            val account = api.account()
            assertEquals(1_000L, account.direct.usedBytes)
            assertEquals("yookassa", account.providers.single().id)
            assertEquals(1_000L, api.usage().usedBytes)
            assertEquals(false, adminSeen)
        }
        // The quota is exhausted and the account made admin before the second half. monthlyQuota
        // is asked with force = true, and ControlPlaneClient returns Result values rather than
        // throwing.
        stub.exhaust(token)
        stub.account(token).admin = true
        val plane = ControlPlaneClient()
        assertTrue(plane.monthlyQuota(stub.url, token, force = true).getOrThrow().exhausted)
        assertEquals(true, plane.adminStatsAllowed(stub.url, token).getOrNull())
        assertTrue(plane.account(stub.url, token).getOrThrow().direct.exhausted)
        // Admin billing answers only now that the account is flagged admin.
        assertEquals("RUB", client(token).use { it.adminBilling() }.currency)
    }

    @Test
    fun rejectionsOutagesAndIoFailuresAreTold() {
        val token = stub.createDevice()
        // A token the stub never issued; its 401-style rejection counts as authoritative, not as
        // an outage.
        val unknown = failure<FunctionsHttpException> { client("unknown-token-0123456789").use { it.account() } }
        assertTrue(ControlApiRoutePolicy.isAuthoritativeAccessRejection(unknown))
        stub.device(token).revoked = true
        // A revoked device gets 403 on usage.
        assertEquals(403, failure<FunctionsHttpException> { client(token).use { it.usage() } }.statusCode)
        stub.maintenance = true
        val outage = failure<FunctionsHttpException> { client(token).use { it.accountDevices() } }
        // Maintenance gives error code MAINTENANCE with status 503, and that response is one the
        // route policy falls back on.
        assertEquals("MAINTENANCE" to 503, outage.errorCode to outage.statusCode)
        assertTrue(ControlApiRoutePolicy.shouldFallback(outage))
        // Closing the stub turns the next call into an IOException, which also counts for
        // fallback. ControlPlaneClient reports the same failure as a failed Result.
        stub.close()
        assertTrue(ControlApiRoutePolicy.shouldFallback(failure<IOException> { client(token).use { it.account() } }))
        assertTrue(ControlPlaneClient().monthlyQuota(stub.url, token, false).isFailure)
    }

    @Test
    fun nodePolicyReadChangeAndRefusals() {
        val token = stub.createDevice()
        val nodes = NodePolicyClient()
        // Arguments are service URL, session token (none here) and access token. Without a mode
        // change there is no effective selection.
        val policy = nodes.fetch(stub.url, null, token)
        assertEquals("de-1", policy.assignedNodeId)
        assertNull(policy.effective)
        val ru = nodes.fetch(serviceUrl = stub.url, sessionToken = null, accessToken = token, mode = "automatic_ru", nodeId = null)
        assertEquals("automatic_ru" to "ru-1", ru.effective?.selectionMode to ru.assignedNodeId)
        // Every accepted change raises the revision, so the automatic_ru result must be newer than
        // the first fetch.
        assertTrue(ru.revision > policy.revision)
        // Asking for an unknown node throws. The exception carries the current policy, and its
        // revision equals the automatic_ru one, so the refusal changed nothing.
        val unknown = failure<UnknownAdminServerException> { nodes.fetch(stub.url, null, token, "manual", "gone-1") }
        assertEquals(ru.revision, unknown.policy.revision)
        // With every Russian node offline, automatic_ru has nothing to assign and is refused.
        stub.nodes.filter { it.russia }.forEach { it.online = false }
        failure<ServerSelectionUnavailableException> { nodes.fetch(stub.url, null, token, "automatic_ru") }
        // NodePolicyHttpException exposes the code as status, not statusCode: 401 for the unissued
        // token.
        assertEquals(401, failure<NodePolicyHttpException> { nodes.fetch(stub.url, null, "unknown-token-0123456789") }.status)
        stub.close()
        // Once the stub is closed, the failure surfaces as a network exception rather than an HTTP
        // one.
        failure<NodePolicyNetworkException> { nodes.fetch(stub.url, null, token) }
    }

    @Test
    fun manifestGivesHysteriaEndpointAndExclusions() {
        val manifest = ProvisioningRepository().fetch(stub.url)
        assertEquals("127.0.0.1:8443", manifest.selectHysteria2()?.server)
        // The manifest must carry managed exclusions, hence the !!, and the codec must accept
        // them.
        assertTrue(ManagedExclusionPolicyCodec.isValid(manifest.managedExclusions!!))
    }

    @Test
    fun accountDevicesLoginCodesAndDeviceLinks() {
        val phone = stub.pairDevice(RuntimeEnvironment.getApplication()).vpnToken
        val other = stub.createDevice()
        // Attaching the second device to the paired phone's account makes both appear in the
        // phone's device list.
        stub.device(other).account = stub.account(phone)
        client(phone).use { api ->
            val listed = api.accountDevices()
            // The calling device is listed first and marked current; the other device is listed
            // second and is not current.
            assertEquals(listOf(true, false), listed.devices.map { it.current })
            val otherId = stub.device(other).id
            // A name renames the other device.
            api.accountDeviceAction(otherId, "Планшет", current = false)
            assertEquals("Планшет", api.accountDevices().devices.single { it.id == otherId }.name)
            // A null name removes the other device, leaving only the phone.
            api.accountDeviceAction(otherId, null, current = false)
            assertEquals(1, api.accountDevices().devices.size)

            assertTrue(api.createAccountLoginCode().code in stub.loginCodes)
            val link = stub.createDeviceLinkCode()
            // Approval binds the link code to the phone's device. The code is then gone, so a
            // second approval gets 404.
            api.approveDeviceLink(link)
            assertEquals(stub.device(phone), stub.deviceLinks[link])
            assertEquals(404, failure<FunctionsHttpException> { api.approveDeviceLink(link) }.statusCode)
        }
    }

    @Test
    fun paymentStaysUnpaidUntilMarkedPaid() {
        val token = stub.createDevice()
        client(token).use { api ->
            val payment = api.createTopUp(50_000, "yookassa", "0123456789abcdef0123456789abcdef")
            assertTrue(payment.confirmationUrl.startsWith("${stub.url}/app/payment/"))
            assertEquals(payment.paymentId, api.createTopUp(50_000, "yookassa", "0123456789abcdef0123456789abcdef").paymentId)
            assertEquals("pending", api.paymentStatus("yookassa", payment.paymentId).status)
            // An amount of 5 kopecks with a one-character key is refused with 400.
            assertEquals(400, failure<FunctionsHttpException> { api.createTopUp(5, "yookassa", "x") }.statusCode)
            stub.markPaid(payment.paymentId)
            assertEquals("succeeded", api.paymentStatus("yookassa", payment.paymentId).status)
            // Only after markPaid does the status read succeeded, and the full 50 000 kopecks
            // reach the balance.
            assertEquals(50_000L, api.account().balanceKopecks)
        }
    }

    @Test
    fun clientUpdateCheckEventsAndDiagnostics() {
        val token = stub.createDevice()
        client(token).use { api ->
            assertNull(api.clientUpdateCheck(10, "0.8.10"))
            // 1 000 bytes of the values 0..255 repeating; the check must echo this size and its
            // sha256.
            val published = stub.publishRelease(11, "0.8.11", ByteArray(1000) { it.toByte() })
            val release = api.clientUpdateCheck(10, "0.8.10")
            assertNotNull(release)
            assertEquals(published.sha256 to 1000L, release!!.sha256 to release.sizeBytes)
            // The download URL is built from the service URL and the release id.
            assertEquals("${stub.url}/api/v3/client-update/download?id=${published.id}", release.downloadUrl)
            api.clientUpdateEvent(releaseId = release.releaseId, versionCode = 10, event = "download_failed", detail = "HTTP_500")
            assertEquals("HTTP_500", stub.updateEvents.single().getString("detail"))
            // An event name the stub does not know is refused with 400.
            assertEquals(400, failure<FunctionsHttpException> { api.clientUpdateEvent(release.releaseId, 10, "bogus") }.statusCode)
            api.clientDiagnostic("""{"report_id":"r1","platform":"android","summary":"x"}""")
            assertTrue("r1" in stub.diagnostics)
            // An empty JSON object lacks the report fields and is refused.
            assertEquals(400, failure<FunctionsHttpException> { api.clientDiagnostic("{}") }.statusCode)
        }
        // A plain programming error is not a fallback case, unlike an IOException or a 503 outage.
        assertFalse(ControlApiRoutePolicy.shouldFallback(IllegalStateException()))
    }
}
