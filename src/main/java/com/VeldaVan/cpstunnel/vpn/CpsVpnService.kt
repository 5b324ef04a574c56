/*
 * Runs the device VPN session, from start-up checks through carrier failover to shutdown. Start,
 * stop and reconfiguration requests arrive as intents and run in order on the single worker
 * thread. Three other threads feed that worker: the native tunnel thread (traffic ticks and
 * watchdog triggers), the monitor thread (cellular probes) and the SSID listener. Each session
 * takes a number from generation, and every delayed or asynchronous callback checks that number
 * first. A callback from an earlier session therefore does nothing after a stop, pause or restart.
 * teardown releases components in a fixed order and leaves the service running, while finish ends
 * the service itself.
 */
package com.VeldaVan.cpstunnel.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.VeldaVan.cpstunnel.R
import com.VeldaVan.cpstunnel.apps.AppExclusionApplyPlan
import com.VeldaVan.cpstunnel.apps.AppExclusionPolicy
import com.VeldaVan.cpstunnel.apps.AppExclusionStore
import com.VeldaVan.cpstunnel.apps.LaunchableAppsRepository
import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import com.VeldaVan.cpstunnel.config.ClientConfigValidator
import com.VeldaVan.cpstunnel.config.ConnectionMode
import com.VeldaVan.cpstunnel.config.NetworkConfirmSetting
import com.VeldaVan.cpstunnel.config.RelayFeature
import com.VeldaVan.cpstunnel.config.VpnConfigStore
import com.VeldaVan.cpstunnel.exclusions.DomainExclusionPolicy
import com.VeldaVan.cpstunnel.exclusions.IpPrefixPolicy
import com.VeldaVan.cpstunnel.exclusions.ManagedExclusionPolicyStore
import com.VeldaVan.cpstunnel.exclusions.UserDomainExclusionStore
import com.VeldaVan.cpstunnel.exclusions.UserIpPrefixExclusionStore
import com.VeldaVan.cpstunnel.hysteria.HysteriaBandwidthPolicy
import com.VeldaVan.cpstunnel.hysteria.HysteriaDirectTransportFactory
import com.VeldaVan.cpstunnel.hysteria.HysteriaFdProtector
import com.VeldaVan.cpstunnel.hysteria.HysteriaProcess
import com.VeldaVan.cpstunnel.hysteria.HysteriaServerAddress
import com.VeldaVan.cpstunnel.network.AutoVpnAction
import com.VeldaVan.cpstunnel.network.AutoVpnPolicy
import com.VeldaVan.cpstunnel.network.CellularNetworkProbe
import com.VeldaVan.cpstunnel.network.ConfirmedNetworkRouteAction
import com.VeldaVan.cpstunnel.network.ConfirmedNetworkRoutePolicy
import com.VeldaVan.cpstunnel.network.MobileAccessClassifier
import com.VeldaVan.cpstunnel.network.MonitorLifecyclePolicy
import com.VeldaVan.cpstunnel.network.NetworkAccessState
import com.VeldaVan.cpstunnel.network.NetworkAccessUiLogic
import com.VeldaVan.cpstunnel.network.NetworkStabilityTracker
import com.VeldaVan.cpstunnel.network.TrustedWifiAction
import com.VeldaVan.cpstunnel.network.TrustedWifiPolicy
import com.VeldaVan.cpstunnel.network.TrustedWifiSsidReader
import com.VeldaVan.cpstunnel.provisioning.HysteriaEndpoint
import com.VeldaVan.cpstunnel.provisioning.NodeFailoverPolicy
import com.VeldaVan.cpstunnel.provisioning.NodeFailoverState
import com.VeldaVan.cpstunnel.provisioning.NodePolicy
import com.VeldaVan.cpstunnel.provisioning.NodePolicyClient
import com.VeldaVan.cpstunnel.socks.OutboundRoutePolicy
import com.VeldaVan.cpstunnel.socks.PhysicalNetworkConnector
import com.VeldaVan.cpstunnel.socks.PolicySocksServer
import com.VeldaVan.cpstunnel.transport.OkHttpFunctionsClient
import com.VeldaVan.cpstunnel.transport.SwappableTunnelTransport
import com.VeldaVan.cpstunnel.ui.TunnelUiLogic
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * The VPN: TUN → hev-socks5-tunnel → local policy SOCKS5 (127.0.0.1:10808) → active Hysteria 2
 * carrier, or the physical network for bypass rules. All state changes run on one worker thread.
 */
class CpsVpnService : VpnService() {
    private lateinit var settings: VpnConfigStore
    private lateinit var physical: PhysicalNetworkConnector
    private lateinit var ssidReader: TrustedWifiSsidReader
    /**
     * One thread runs every state change in turn, so the session fields need no locks. Because of
     * the shutdown policy, delayed retries and trusted Wi-Fi confirmations are dropped once
     * onDestroy shuts the executor down.
     */
    private val worker = ScheduledThreadPoolExecutor(1) { r -> Thread(r, "cps-vpn").apply { isDaemon = true } }
        .apply { executeExistingDelayedTasksAfterShutdownPolicy = false }
    /**
     * Incremented on every start, stop and pause. Scheduled retries, watchdogs and native-thread
     * failures capture the value current when they were set up, and they do nothing if it has
     * changed since.
     */
    private val generation = AtomicLong()
    // The mobile-access monitor probes on its own thread, so a slow probe never holds up the worker.
    private val monitor = ScheduledThreadPoolExecutor(1) { r -> Thread(r, "cps-monitor").apply { isDaemon = true } }
    /**
     * Also serves as the lock shared by reconfigureMonitor and probeMobileAccess. The confirmation
     * delay set here is replaced from settings each time the monitor starts.
     */
    private val stability = NetworkStabilityTracker(NetworkConfirmSetting.DEFAULT_SECONDS * 1_000L)
    /**
     * Each monitor start takes a new number. A probe that is already running under an old number
     * throws away its result, because cancel(false) does not interrupt it.
     */
    private val monitorRun = AtomicLong()
    private var monitorTask: ScheduledFuture<*>? = null
    private val routeEngine = RouteEngine()
    private val tun = PersistentTunController()
    /**
     * The SOCKS server holds this same instance, and applyRoutePolicy updates it in place.
     * Exclusion changes therefore apply without restarting the server.
     */
    private val routePolicy = OutboundRoutePolicy(DomainExclusionPolicy(emptyList()))
    /**
     * The transport the SOCKS server forwards tunnelled flows into. connectCandidate swaps
     * carriers inside it while the server keeps running.
     */
    private var swappable: SwappableTunnelTransport? = null
    private var socksServer: PolicySocksServer? = null
    /**
     * Volatile because the native thread reads it in publishConnected while the worker replaces
     * it.
     */
    @Volatile private var active: CarrierCandidate? = null
    private var nodePolicy: NodePolicy? = null
    private var fallbackEndpoint: HysteriaEndpoint? = null
    private var failover = NodeFailoverState(null)
    private var account: AccountSnapshot? = null
    /**
     * Counts consecutive retryable access denials, and each count sets the next retry delay. The
     * count is reset to zero once access is granted.
     */
    private var accessFailures = 0
    private var nativeThread: Thread? = null
    /**
     * The native loop's shouldContinue reads this flag. Clearing it is how stopNative asks the
     * loop to end.
     */
    @Volatile private var nativeRunning = false
    /**
     * Remembers the last network passed to setUnderlyingNetworks, so repeated calls with the same
     * network are skipped.
     */
    @Volatile private var lastUnderlying: Network? = null
    /**
     * Set only by ACTION_FORCE_START_TRUSTED_WIFI to the SSID current at that moment. It is passed
     * to TrustedWifiPolicy on every later decision.
     */
    @Volatile private var forcedSsid: String? = null
    /**
     * Starts at zero, so the first native tick after start-up always triggers a watchdog run.
     */
    @Volatile private var lastWatchdogMillis = 0L
    /**
     * The text of the notification last built. updateNotification compares against it to avoid
     * reposting identical text.
     */
    @Volatile private var notificationText = ""

    override fun onCreate() {
        super.onCreate()
        settings = VpnConfigStore(this)
        physical = PhysicalNetworkConnector(this, PhysicalNetworkProvider(this), UnderlyingNetworkPublisher(this))
        // On an SSID change, applyTrustedWifi is scheduled after the enter delay if the new SSID
        // is trusted, and after the exit delay otherwise. runCatching absorbs the rejection thrown
        // once the worker has been shut down.
        ssidReader = TrustedWifiSsidReader(this) { ssid ->
            val delay = if (ssid != null && ssid in settings.trustedWifiSsids) TrustedWifiPolicy.ENTER_CONFIRM_MS else TrustedWifiPolicy.EXIT_CONFIRM_MS
            runCatching { worker.schedule(::applyTrustedWifi, delay, TimeUnit.MILLISECONDS) }
        }
        // The channel must exist before startForeground can post the ongoing notification on
        // current Android versions.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent means the system restarted this sticky service. The persisted desired
        // state then picks between start and stop.
        when (val action = intent?.action ?: if (settings.vpnDesiredEnabled) ACTION_START else ACTION_STOP) {
            ACTION_START, ACTION_FORCE_START_TRUSTED_WIFI -> {
                // Called at once on the main thread, before the worker runs, so the service enters
                // the foreground without waiting on queued work.
                startForeground(NOTIFICATION_ID, notification("Подключение…"))
                settings.vpnDesiredEnabled = true
                // Any other start clears the forced SSID, so trusted Wi-Fi pausing works normally
                // again.
                forcedSsid = if (action == ACTION_FORCE_START_TRUSTED_WIFI) ssidReader.currentSsid() else null
                worker.execute(::startTunnel)
            }
            ACTION_STOP -> {
                settings.vpnDesiredEnabled = false
                worker.execute {
                    stopTunnel("VPN отключён")
                    finish()
                }
            }
            ACTION_REFRESH_NODE_POLICY -> worker.execute(::refreshNodePolicy)
            ACTION_RECONFIGURE_EXCLUSIONS -> worker.execute(::reconfigureExclusions)
            ACTION_REFRESH_DOMAIN_POLICY -> worker.execute(::applyRoutePolicy)
            ACTION_RECONFIGURE_TRUSTED_WIFI -> worker.execute(::applyTrustedWifi)
            ACTION_RECONFIGURE_MONITOR, ACTION_DISABLE_MONITOR -> worker.execute { reconfigureMonitor(action == ACTION_RECONFIGURE_MONITOR) }
        }
        // Sticky, so the system restarts the service after killing it; that restart arrives with
        // the null intent handled above.
        return START_STICKY
    }

    override fun onRevoke() {
        // Clearing the desired flag stops a sticky restart or a pending access retry from bringing
        // the tunnel back up.
        settings.vpnDesiredEnabled = false
        worker.execute {
            stopTunnel("Android отключил VPN: разрешение отозвано или включён другой VPN", error = true)
            finish()
        }
    }

    override fun onDestroy() {
        ssidReader.stop()
        // Queued before shutdown, so it still runs; shutdown only drops delayed tasks.
        worker.execute { if (routeEngine.phase != RoutePhase.DISCONNECTED) stopTunnel("VPN остановлен") }
        worker.shutdown()
        // Interrupts any probe in progress instead of waiting for it to finish.
        monitor.shutdownNow()
        super.onDestroy()
    }

    /** A non-VPN network with internet, a validated one first. Called from worker threads. */
    fun bestPhysicalNetwork(): Network? {
        val connectivity = getSystemService(ConnectivityManager::class.java)!!
        // NOT_VPN excludes this service's own tunnel. Each usable network is paired with whether
        // the system has validated it.
        val usable = connectivity.allNetworks.mapNotNull { network ->
            connectivity.getNetworkCapabilities(network)?.takeIf {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            }?.let { network to it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        }
        // Example: [cellular unvalidated, Wi-Fi validated] gives the Wi-Fi network, and [cellular
        // unvalidated] alone gives cellular. With no usable network the result is null.
        return (usable.firstOrNull { it.second } ?: usable.firstOrNull())?.first
    }

    fun publishUnderlyingNetwork(network: Network) {
        if (lastUnderlying == network) return
        lastUnderlying = network
        setUnderlyingNetworks(arrayOf(network))
    }

    fun handleQuotaSnapshot(snapshot: MonthlyQuotaSnapshot) {
        settings.cacheMonthlyQuota(snapshot)
        TunnelState.updateQuota(snapshot)
        // Alerts once for each threshold not yet recorded for this period, then records it so the
        // next snapshot does not repeat the alert.
        QuotaThresholdPolicy.pending(snapshot, settings.quotaNotifiedThresholds(snapshot.period)).forEach { threshold ->
            alert(QUOTA_NOTIFICATION_ID, "Использовано $threshold% месячного лимита трафика")
            settings.markQuotaThreshold(snapshot.period, threshold)
        }
        if (MonthlyQuotaPeriod.blocksConnect(snapshot.period, snapshot.exhausted, System.currentTimeMillis())) {
            // The stop is posted to the worker so it is ordered with other state changes. It is
            // skipped if no session is running.
            worker.execute {
                if (routeEngine.phase == RoutePhase.DISCONNECTED) return@execute
                stopTunnel(TunnelUiLogic.QUOTA_EXCEEDED_MESSAGE, error = true)
                finish()
            }
        }
    }

    private fun startTunnel() {
        // Any running session is taken down first. teardown does not change generation; the
        // increment below does.
        if (routeEngine.phase != RoutePhase.DISCONNECTED) teardown()
        val gen = generation.incrementAndGet()
        try {
            startForeground(NOTIFICATION_ID, notification("Подключение…"))
            ssidReader.start()
            val ssid = ssidReader.currentSsid()
            // This check runs before any network work. On a trusted network the service pauses
            // instead of connecting, and stays in the foreground.
            if (trustedWifiAction(tunnelActive = false) == TrustedWifiAction.PAUSE) return pause(ssid)
            TunnelState.updateTrustedWifiPause(null)
            routeEngine.beginSession(gen)
            TunnelState.update(TunnelState.Status.CONNECTING, "Подключение…", TRANSPORT)
            val serviceUrl = settings.serviceUrl
            val token = settings.token
            ClientConfigValidator.validateProvisioning(serviceUrl, token)?.let { return fail(it) }
            // The account comes from the API or from a fresh cached copy, and may be null. The
            // decision also takes the user's connection mode into account.
            val decision = CarrierAccessPolicy.evaluateForMode(controlApi(serviceUrl, token).use(::refreshAccount), settings.connectionMode)
            val denial = decision.denial
            if (denial != null) {
                val message = CarrierAccessPolicy.message(denial, VpnCarrier.HYSTERIA, decision.offerTopUp)
                // A denial that should not be retried ends the service, with an alert when a
                // top-up is offered.
                if (!CarrierAccessPolicy.shouldRetryStartupAfterAccessFailure(denial)) return fail(message, alert = decision.offerTopUp)
                // Retryable denials release the half-built session but keep the same generation. A
                // stop in the meantime increments generation, and that cancels the scheduled
                // retry.
                teardown()
                TunnelState.update(TunnelState.Status.CONNECTING, message, TRANSPORT)
                worker.schedule(
                    { if (generation.get() == gen && settings.vpnDesiredEnabled) startTunnel() },
                    CarrierRecoveryPolicy.retryDelayMillis(accessFailures++),
                    TimeUnit.MILLISECONDS,
                )
                return
            }
            accessFailures = 0
            // A quota exhausted in the cached monthly snapshot blocks connection even after the
            // account check has passed.
            settings.cachedMonthlyQuota()?.let {
                if (MonthlyQuotaPeriod.blocksConnect(it.period, it.exhausted, System.currentTimeMillis())) {
                    return fail(TunnelUiLogic.QUOTA_EXCEEDED_MESSAGE)
                }
            }
            // A freshly fetched policy is cached for this service URL. If the fetch fails, the
            // cached copy is used. If there is none, nodePolicy is null and only fallbackEndpoint
            // is tried.
            nodePolicy = runCatching { NodePolicyClient().fetch(serviceUrl, null, token) }.getOrNull()
                ?.also { settings.cacheNodePolicy(serviceUrl, it) }
                ?: settings.cachedNodePolicy(serviceUrl)
            fallbackEndpoint = settings.cachedHysteriaFor(serviceUrl)
            failover = nodePolicy?.let(NodeFailoverPolicy::start) ?: NodeFailoverState(null)
            // Exclusions are loaded before the SOCKS server is created, so its first connections
            // already follow them.
            applyRoutePolicy()
            // The TUN is established before the carrier is connected, so carrier sockets are made
            // under the full-capture route.
            tun.attachMaster(establishTun())
            val transport = SwappableTunnelTransport().also { swappable = it }
            socksServer = PolicySocksServer(PolicySocksServer.PORT, routePolicy, physical, transport, onDiagnostic = ::diagnostic)
                .also { it.start() }
            // Connecting can end in a stop if generation changes. routeEngine's last candidate
            // error becomes the failure message when one was recorded.
            if (!connectNodes(gen, token)) return fail(routeEngine.lastCandidateError ?: "Нет доступного сервера Hysteria 2")
            startNative(gen)
            // The monitor starts only after the tunnel is up. teardown turns it off again.
            reconfigureMonitor(true)
        } catch (e: Throwable) {
            // Catches Throwable, so any start-up failure, not only exceptions, ends the service
            // with an error state.
            fail(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun controlApi(serviceUrl: String, token: String) = OkHttpFunctionsClient(serviceUrl, token, allowSupabaseRoutes = true)

    /**
     * When the API call fails, a cached account is used only if CarrierAccessPolicy still
     * considers it fresh. The result, which may be null, also sets the bandwidth used by later
     * carriers.
     */
    private fun refreshAccount(client: OkHttpFunctionsClient): AccountSnapshot? {
        val fresh = runCatching { client.account() }.getOrNull()
        fresh?.let {
            settings.cacheAccount(it)
            TunnelState.updateAccount(it)
        }
        return (fresh ?: settings.cachedAccount()?.takeIf { CarrierAccessPolicy.isFresh(it, System.currentTimeMillis()) })
            .also { account = it }
    }

    /** Tries the failover policy's nodes in order (or the cached endpoint) until one carries. */
    private fun connectNodes(gen: Long, token: String): Boolean {
        // A stop or restart changes generation and ends the loop between attempts.
        while (generation.get() == gen) {
            val policy = nodePolicy
            // Example: with a policy, the node whose id equals failover.activeNodeId is tried.
            // Without a policy, only the cached fallback endpoint is tried.
            val endpoint = if (policy == null) fallbackEndpoint else policy.nodes.firstOrNull { it.id == failover.activeNodeId }?.endpoint()
            if (endpoint == null) return false
            if (connectCandidate(endpoint, gen, token)) return true
            // With no policy there is nothing to fail over to, so one failed fallback attempt ends
            // the loop.
            failover = NodeFailoverPolicy.afterNodeLoss(policy ?: return false, failover)
        }
        return false
    }

    private fun connectCandidate(endpoint: HysteriaEndpoint, gen: Long, token: String): Boolean {
        val target = RouteTarget(VpnCarrier.HYSTERIA, endpoint.nodeId)
        val label = endpoint.name.ifBlank { endpoint.server }
        val hasActive = routeEngine.active != null
        val current = TunnelState.current()
        // CandidateAttemptUiPolicy decides the status, message and transport label. Whether a
        // carrier is already active changes its choice, so a switch made while connected can keep
        // the current display.
        TunnelState.update(
            CandidateAttemptUiPolicy.status(hasActive),
            CandidateAttemptUiPolicy.message(hasActive, current.message, "Подключение к $label…"),
            CandidateAttemptUiPolicy.transport(hasActive, current.transport, TRANSPORT),
        )
        // The ticket ties this attempt to routeEngine's current session.
        val ticket = routeEngine.beginCandidate(target)
        // Each attempt gets its own protector, named after the node. It is closed on failure or
        // together with the candidate.
        val protector = HysteriaFdProtector(this, PhysicalNetworkProvider(this), "h-${endpoint.nodeId}", UnderlyingNetworkPublisher(this), ::diagnostic)
        var process: HysteriaProcess? = null
        try {
            val fdControlPath = protector.start()
            val address = HysteriaServerAddress.parse(endpoint.server)
            // The server host is resolved here once. The Hysteria process receives the resolved
            // address.
            val resolved = address.withResolvedHost(InetAddress.getByName(address.host).hostAddress.orEmpty())
            // Binding port 0 on loopback makes the system choose a free port. The socket is closed
            // immediately and the port is handed to the process and the transport factory.
            val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
            // Uses the account's direct rate limit when an account is known, otherwise the default
            // bandwidth.
            val started = HysteriaProcess(this, endpoint, token, port, account?.directRateLimitMbps ?: HysteriaBandwidthPolicy.DEFAULT_MBPS, resolved, fdControlPath)
            process = started
            started.start()
            // The closer shuts down both the process and the protector, so closing the candidate
            // releases everything this attempt created.
            val candidate = CarrierCandidate(
                target, HysteriaDirectTransportFactory.create(port, 8_000, ::diagnostic), label,
                { endpoint.nodeId }, started::isRunning, { started.close(); protector.close() },
            )
            // A null result means routeEngine rejected the ticket, and the carrier is discarded
            // even though it started.
            if (routeEngine.candidateReady(ticket) == null) {
                candidate.close()
                return false
            }
            val transport = swappable ?: return false.also { candidate.close() }
            // activate returns the previous binding, if any. The TCP and UDP bindings of the old
            // transport are then retired in the swappable transport.
            transport.activate("hysteria:${endpoint.nodeId}:$gen", candidate.transport)?.let {
                transport.retireTcpBindings(it.transport)
                transport.retireUdpBindings(it.transport)
            }
            // The old carrier is closed only after the new one is activated, so traffic never
            // lacks a transport during a switch.
            active?.close()
            active = candidate
            // If the native tunnel is not yet running, its onStarted callback publishes the
            // connection instead.
            if (nativeRunning) publishConnected()
            return true
        } catch (e: Exception) {
            runCatching { process?.close() }
            protector.close()
            val reason = "Hysteria 2 ($label): ${e.message ?: e.javaClass.simpleName}"
            routeEngine.candidateFailed(ticket, reason)
            // The failure is shown as a diagnostic only when CandidateAttemptUiPolicy's companion
            // check allows it, given whether a stop is under way and whether generation still
            // equals this attempt's.
            if (RecoverySessionPolicy.canPublishCandidateFailure(routeEngine.phase == RoutePhase.STOPPING, generation.get(), gen)) {
                TunnelState.recordDiagnostic("RECOVERY", reason)
            }
            return false
        }
    }

    private fun establishTun(): ParcelFileDescriptor {
        // The managed policy's enabled packages are merged with the user's selection to form the
        // requested set.
        val managed = ManagedExclusionPolicyStore(this).effective()
        val requested = AppExclusionPolicy.effective(AppExclusionStore(this).selected(), managed.enabledPackages())
        val lockdown = isLockdownEnabled
        val apps = LaunchableAppsRepository(this)
        // Under always-on lockdown no app is excluded. Otherwise only installed packages are
        // applied, because addDisallowedApplication rejects unknown package names.
        val plan = AppExclusionApplyPlan(requested, if (lockdown) emptySet() else requested.filter(apps::isInstalled).toSet(), lockdown)
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(1500)
            .addAddress("198.18.0.1", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("198.18.0.2")
        plan.toApply.forEach { builder.addDisallowedApplication(it) }
        // Set at build time, so the system can attribute the VPN to a physical network before the
        // first publishUnderlyingNetwork.
        bestPhysicalNetwork()?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
        // establish returns null when the app lacks VPN permission, and that becomes a start-up
        // failure.
        val descriptor = builder.establish() ?: throw IllegalStateException("Android не выдал разрешение VPN")
        // Example: 5 requested, 4 installed, no lockdown gives 5 requested, 4 applied and 1
        // skipped. Under lockdown 0 are applied and 0 skipped.
        TunnelState.updateAppExclusions(
            plan.requested.size, plan.toApply.size,
            if (lockdown) 0 else plan.requested.size - plan.toApply.size, plan.blockedByLockdown,
        )
        return descriptor
    }

    private fun applyRoutePolicy() {
        val managed = ManagedExclusionPolicyStore(this).effective()
        // Managed and user exclusions are merged for domains and for IP prefixes separately.
        routePolicy.update(
            DomainExclusionPolicy(managed.enabledDomains(), UserDomainExclusionStore(this).selected()),
            IpPrefixPolicy(managed.enabledIPPrefixes(), UserIpPrefixExclusionStore(this).selected()),
        )
    }

    private fun startNative(gen: Long) {
        // The config points hev at the local policy SOCKS port.
        val config = HevConfig.write(File(filesDir, "hev"), PolicySocksServer.PORT)
        // hev gets its own copy of the TUN descriptor, so the master can outlive native restarts.
        val duplicate = tun.duplicateForNative()
        // Set before the thread starts, so the first shouldContinue check already sees true.
        nativeRunning = true
        nativeThread = Thread({
            runCatching {
                NativeTunnelRunner.run(
                    start = { TProxyService.TProxyStartService(config.absolutePath, duplicate.fd) },
                    shouldContinue = { nativeRunning },
                    onStarted = ::publishConnected,
                    onTick = { onTick(gen) },
                )
            }.onFailure { e ->
                worker.execute { if (generation.get() == gen) fail("Не удалось запустить туннель: ${e.message ?: e.javaClass.simpleName}") }
            }
        }, "cps-hev").apply {
            isDaemon = true
            start()
        }
    }

    private fun stopNative() {
        val thread = nativeThread ?: return
        nativeRunning = false
        nativeThread = null
        // The join is skipped when stopNative runs on the native thread itself, which would
        // otherwise wait on itself. Otherwise it waits at most one second for the loop to exit.
        if (thread !== Thread.currentThread()) thread.join(1_000)
        runCatching { TProxyService.TProxyStopService() }
        // The native copy of the descriptor is closed only after the service is stopped. The
        // master is closed separately.
        tun.closeNativeDuplicate()
    }

    private fun publishConnected() {
        // Runs on the native thread via onStarted and on the worker. It does nothing when no
        // carrier is active.
        val candidate = active ?: return
        TunnelState.update(TunnelState.Status.CONNECTED, "Подключено: ${candidate.label}", TRANSPORT)
        TunnelState.updateActiveNode(candidate.actualEgressNodeId())
        updateNotification()
    }

    /** Runs on the hev thread every 250 ms: traffic, notification, and every 10 s the watchdog. */
    private fun onTick(gen: Long) {
        // Stats failures pass null to TunnelTraffic.fromHevStats instead of breaking the tick.
        TunnelState.updateTraffic(TunnelTraffic.fromHevStats(runCatching { TProxyService.TProxyGetStats() }.getOrNull()))
        updateNotification()
        val now = System.currentTimeMillis()
        // The interval depends on the active carrier. The watchdog itself runs on the worker, so
        // its network calls never stall the ticks.
        if (now - lastWatchdogMillis >= CarrierAccessPolicy.accountRefreshIntervalMs(routeEngine.active?.carrier)) {
            lastWatchdogMillis = now
            worker.execute { watchdog(gen) }
        }
    }

    private fun watchdog(gen: Long) {
        if (generation.get() != gen) return
        val candidate = active
        // Recovery starts only when the carrier reports unhealthy and routeEngine accepts the
        // failure for that target.
        if (candidate != null && !candidate.isHealthy() && routeEngine.activeFailed(candidate.target)) {
            TunnelState.recordDiagnostic("RECOVERY", "Hysteria 2 ${candidate.label} перестала отвечать")
            failover = nodePolicy?.let { NodeFailoverPolicy.afterNodeLoss(it, failover) } ?: failover
            // If no node can be connected, the service stops with an error.
            if (!connectNodes(gen, settings.token)) {
                stopTunnel("Соединение с сервером потеряно", error = true)
                return finish()
            }
        }
        // One control-API client serves the account check and the usage call.
        controlApi(settings.serviceUrl, settings.token).use { client ->
            val decision = CarrierAccessPolicy.evaluate(refreshAccount(client), VpnCarrier.HYSTERIA)
            val denial = decision.denial
            // Some denials keep a working session alive, for example when a refresh merely fails.
            // Other denials end the session with a message.
            if (denial != null && !CarrierAccessPolicy.shouldKeepActiveSessionOnRefreshFailure(denial)) {
                return fail(CarrierAccessPolicy.message(denial, VpnCarrier.HYSTERIA, decision.offerTopUp), alert = decision.offerTopUp)
            }
            // Quota headers from the functions client reach the service the way the relay client's do.
            runCatching { client.usage() }.getOrNull()?.let(QuotaSnapshotHandler(this))
        }
    }

    private fun refreshNodePolicy() {
        // Reads only the cached policy and fetches nothing. It does nothing if this URL has no
        // cached policy or no preferred node.
        val policy = settings.cachedNodePolicy(settings.serviceUrl) ?: return
        nodePolicy = policy
        val selected = policy.preferredNode() ?: return
        val current = routeEngine.active
        if (!ExplicitNodePolicySwitchPolicy.shouldSwitch(current?.carrier, current?.nodeId.orEmpty(), selected.id)) return
        // Failover state moves to the selected node only if the switch succeeds; otherwise the
        // current node stays.
        if (connectCandidate(selected.endpoint(), generation.get(), settings.token)) failover = NodeFailoverState(selected.id)
    }

    /** Disallowed apps are fixed when the TUN is built, so a changed list needs a new TUN. */
    private fun reconfigureExclusions() {
        // Route exclusions are reloaded even when no tunnel is running.
        applyRoutePolicy()
        if (!tun.hasMaster()) return
        // hev is stopped before its TUN master is closed. The carrier and SOCKS server stay up
        // throughout.
        stopNative()
        tun.closeMaster()
        try {
            tun.attachMaster(establishTun())
            // The native tunnel restarts under the current generation, so the session continues
            // rather than starting a new one.
            startNative(generation.get())
        } catch (e: Exception) {
            fail(e.message ?: e.javaClass.simpleName)
        }
    }

    /** (Re)starts the mobile-access monitor with the chosen confirmation delay, or stops it. */
    private fun reconfigureMonitor(enabled: Boolean): Unit = synchronized(stability) {
        // Taken under the same lock as the probe's result check, so a probe from the previous run
        // cannot record a result after this point.
        val run = monitorRun.incrementAndGet()
        monitorTask?.cancel(false)
        monitorTask = null
        // Runs only if the caller enables it, the setting is on and the policy accepts the current
        // tunnel status. Otherwise state is marked inactive, with a reason shown when the setting
        // is off.
        if (!MonitorLifecyclePolicy.shouldRun(enabled && settings.networkMonitorEnabled, TunnelState.current().status)) {
            return if (settings.networkMonitorEnabled) NetworkAccessState.markInactive() else NetworkAccessState.markInactive("Автопроверка выключена")
        }
        stability.reconfigure(settings.networkConfirmSeconds * 1_000L)
        // The first probe runs immediately. After that there are ten seconds between the end of
        // one probe and the start of the next.
        monitorTask = monitor.scheduleWithFixedDelay({ probeMobileAccess(run) }, 0, MONITOR_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    /** Probes the cellular network directly (not through the tunnel) and reports the confirmed mode. */
    private fun probeMobileAccess(run: Long) {
        val connectivity = getSystemService(ConnectivityManager::class.java)!!
        // Takes the first cellular network with internet capability. When there is none, the mode
        // is classified as having no cellular network.
        val cellular = connectivity.allNetworks.firstOrNull { network ->
            connectivity.getNetworkCapabilities(network)?.let {
                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } == true
        }
        val probe = CellularNetworkProbe()
        val open = cellular != null && probe.probeOpenInternet(cellular)
        // The relay probe runs only when open internet failed. It uses the cached functions
        // address for the service URL, or an empty string when none is cached.
        val relay = cellular != null && !open && probe.probeRelay(cellular, settings.cachedFunctionsFor(settings.serviceUrl).orEmpty())
        val mode = MobileAccessClassifier.classify(cellular != null, open, relay)
        val change = synchronized(stability) {
            // A probe from a superseded run returns here without recording anything.
            if (run != monitorRun.get()) return
            // The access state is updated on every probe. observe returns a change only when a
            // mode becomes confirmed; otherwise the method ends.
            stability.observe(mode, SystemClock.elapsedRealtime()).also {
                NetworkAccessState.update(true, mode, stability.stableMode, "Контроль сети активен", System.currentTimeMillis())
            }
        } ?: return
        // The route action only tells the notice whether a route change accompanies the
        // transition.
        val route = ConfirmedNetworkRoutePolicy.action(change.current, settings.connectionMode, routeEngine.active?.carrier, RelayFeature.ENABLED)
        if (settings.networkModeNotifications) {
            NetworkAccessUiLogic.transitionNotice(
                change.previous, change.current, route != ConfirmedNetworkRouteAction.NONE, NetworkConfirmSetting.label(settings.networkConfirmSeconds),
            )?.let { alert(NETWORK_NOTIFICATION_ID, it.text, it.title) }
        }
        // In AUTO mode a confirmed change can start or stop the tunnel. Both are posted to the
        // worker, since this runs on the monitor thread.
        when (AutoVpnPolicy.action(change.current, settings.connectionMode == ConnectionMode.AUTO, TunnelState.current().status, null)) {
            AutoVpnAction.START -> worker.execute(::startTunnel)
            AutoVpnAction.STOP -> worker.execute {
                stopTunnel("VPN отключён автоматически")
                finish()
            }
            AutoVpnAction.NONE -> Unit
        }
    }

    private fun trustedWifiAction(tunnelActive: Boolean): TrustedWifiAction = TrustedWifiPolicy.action(
        settings.vpnDesiredEnabled, tunnelActive, ssidReader.currentSsid(), settings.trustedWifiSsids, forcedSsid, settings.trustedWifiEnabled,
    )

    private fun applyTrustedWifi() {
        // Re-evaluated with the SSID current when this runs, which may differ from the one that
        // scheduled it.
        when (trustedWifiAction(routeEngine.phase != RoutePhase.DISCONNECTED)) {
            TrustedWifiAction.PAUSE -> pause(ssidReader.currentSsid())
            TrustedWifiAction.START -> startTunnel()
            TrustedWifiAction.NONE -> Unit
        }
    }

    /** Trusted Wi-Fi: no tunnel, but the service and its SSID listener stay to resume later. */
    private fun pause(ssid: String?) {
        // The SSID listener stays on so a later SSID change can resume the tunnel. finish is not
        // called, so the service stays running.
        ssidReader.start()
        // Makes pending retries and watchdogs from the paused session stale.
        generation.incrementAndGet()
        teardown()
        TunnelState.updateTrustedWifiPause(ssid)
        TunnelState.update(TunnelState.Status.DISCONNECTED, "VPN на паузе: доверенная Wi-Fi «${ssid.orEmpty()}»")
        updateNotification()
    }

    private fun fail(message: String, alert: Boolean = false) {
        // The tunnel is torn down first, then the alert is posted if requested, and then the
        // service stops.
        stopTunnel(message, error = true)
        if (alert) alert(ACCESS_NOTIFICATION_ID, message)
        finish()
    }

    private fun stopTunnel(message: String, error: Boolean = false) {
        // Incremented before teardown, so callbacks fired while components close already see a
        // stale generation.
        generation.incrementAndGet()
        teardown()
        TunnelState.updateTrustedWifiPause(null)
        TunnelState.update(if (error) TunnelState.Status.ERROR else TunnelState.Status.DISCONNECTED, message)
        NetworkAccessState.markInactive()
    }

    private fun teardown() {
        // Marks routeEngine as stopping first, so candidate failures caused by the closing can be
        // recognized as such.
        routeEngine.beginStop()
        reconfigureMonitor(false)
        // hev is stopped before the SOCKS server it forwards to and the TUN it reads are closed.
        stopNative()
        socksServer?.close()
        socksServer = null
        swappable?.close()
        swappable = null
        active?.close()
        active = null
        tun.closeMaster()
        routeEngine.completeStop()
        // Cleared so the next session publishes its underlying network even if it is the same one.
        lastUnderlying = null
        TunnelState.clearAppExclusions()
        TunnelState.updateActiveNode("")
    }

    /**
     * Stops the SSID listener, removes the foreground notification and stops the service. pause,
     * unlike this, keeps the service running.
     */
    private fun finish() {
        ssidReader.stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun diagnostic(message: String) = TunnelState.recordDiagnostic("HYSTERIA", message)

    /**
     * Runs every tick on the native thread. The text check keeps an unchanged status from being
     * reposted every 250 ms.
     */
    private fun updateNotification() {
        val state = TunnelState.current()
        val text = if (settings.showTrafficInNotification && state.status == TunnelState.Status.CONNECTED) {
            "${state.message} · ↑ ${TunnelTraffic.formatBytes(state.traffic.txBytes)} ↓ ${TunnelTraffic.formatBytes(state.traffic.rxBytes)}"
        } else {
            state.message
        }
        if (text == notificationText) return
        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        // Recording the text here also covers the startForeground calls, which build their
        // notification through this method.
        notificationText = text
        // The stop button sends ACTION_STOP back to onStartCommand.
        val stop = Intent(this, CpsVpnService::class.java).setAction(ACTION_STOP)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(
                packageManager.getLaunchIntentForPackage(packageName)
                    ?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE) },
            )
            .addAction(0, "Отключить", PendingIntent.getService(this, 1, stop, PendingIntent.FLAG_IMMUTABLE))
            .build()
    }

    /**
     * Each alert kind has its own id, so a new alert replaces only the previous one of the same
     * kind. The alert disappears when tapped.
     */
    private fun alert(id: Int, text: String, title: String = getString(R.string.app_name)) {
        getSystemService(NotificationManager::class.java)!!.notify(
            id,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build(),
        )
    }

    companion object {
        const val ACTION_START = "com.VeldaVan.cpstunnel.START"
        const val ACTION_FORCE_START_TRUSTED_WIFI = "com.VeldaVan.cpstunnel.FORCE_START_TRUSTED_WIFI"
        const val ACTION_STOP = "com.VeldaVan.cpstunnel.STOP"
        const val ACTION_REFRESH_NODE_POLICY = "com.VeldaVan.cpstunnel.REFRESH_NODE_POLICY"
        const val ACTION_RECONFIGURE_EXCLUSIONS = "com.VeldaVan.cpstunnel.RECONFIGURE_EXCLUSIONS"
        const val ACTION_REFRESH_DOMAIN_POLICY = "com.VeldaVan.cpstunnel.REFRESH_DOMAIN_POLICY"
        const val ACTION_RECONFIGURE_TRUSTED_WIFI = "com.VeldaVan.cpstunnel.RECONFIGURE_TRUSTED_WIFI"
        const val ACTION_RECONFIGURE_MONITOR = "com.VeldaVan.cpstunnel.RECONFIGURE_MONITOR"
        const val ACTION_DISABLE_MONITOR = "com.VeldaVan.cpstunnel.DISABLE_MONITOR"
        private const val TRANSPORT = "Hysteria 2 Direct"
        private const val CHANNEL_ID = "cps_vpn"
        private const val NOTIFICATION_ID = 1
        private const val QUOTA_NOTIFICATION_ID = 2
        private const val ACCESS_NOTIFICATION_ID = 3
        private const val NETWORK_NOTIFICATION_ID = 4
        /**
         * The delay between the end of one cellular probe and the start of the next.
         */
        private const val MONITOR_INTERVAL_MS = 10_000L
    }
}
