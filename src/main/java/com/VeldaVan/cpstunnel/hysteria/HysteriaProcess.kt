/*
 * Runs the bundled Hysteria 2 client binary as a child process that serves a local SOCKS5
 * listener, and judges it usable only after a full SOCKS5 CONNECT succeeds through that listener.
 * start writes a per-port YAML config, spawns the process, starts a daemon thread that feeds its
 * merged output into a small redacted log, then polls readiness until a deadline. On failure or
 * timeout, start builds its error message from that log, calls close and throws. close stops the
 * process, waits for the output thread and deletes the config. The volatile flags are shared
 * between the caller, the output thread and close, and lifecycleLock guards the closed/process
 * handoff.
 */
package com.VeldaVan.cpstunnel.hysteria

import android.content.Context
import com.VeldaVan.cpstunnel.provisioning.HysteriaEndpoint
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit

class HysteriaProcess(
    private val context: Context,
    private val endpoint: HysteriaEndpoint,
    private val token: String,
    private val socksPort: Int,
    private val directRateLimitMbps: Int = HysteriaBandwidthPolicy.DEFAULT_MBPS,
    private val serverOverride: String? = null,
    private val fdControlUnixSocketPath: String? = null
) : AutoCloseable {

    private val lifecycleLock = Any()
    /**
     * Holds at most MAX_LOG_LINES sanitized lines and is locked on its own monitor, because the
     * output thread writes to it while start reads it.
     */
    private val coreLog = ArrayDeque<String>(MAX_LOG_LINES)

    @Volatile private var closed = false
    /**
     * Set only after the end-to-end probe passes. It is cleared by close or by a reader error, so
     * isRunning reports false in those cases.
     */
    @Volatile private var healthy = false
    @Volatile private var outputDrainer: Thread? = null
    @Volatile private var process: Process? = null
    @Volatile private var runtimeConfig: File? = null
    @Volatile private var stopping = false

    fun start(timeoutMillis: Long = 6_000) {
        synchronized(lifecycleLock) {
            // closed is never reset, so each instance can be started at most once.
            check(!closed) { "Hysteria уже закрыта" }
            check(process == null) { "Hysteria уже запущена" }
        }
        require(token.isNotBlank()) { "VPN-токен пуст" }

        val binary = File(context.applicationInfo.nativeLibraryDir, "libhysteria.so")
        check(binary.isFile && binary.canExecute()) { "В APK отсутствует исполняемое ядро Hysteria 2" }

        val runtimeDir = File(context.noBackupFilesDir, "hysteria").apply { mkdirs() }
        // The file name includes the port so instances on different ports do not collide, and
        // delete removes any stale copy first.
        val config = File(runtimeDir, "client-$socksPort.yaml").apply { delete() }
        // When the path is null or blank this becomes an empty string, so the config gets no quic
        // section.
        val fdControl = fdControlUnixSocketPath
            ?.takeIf(String::isNotBlank)
            ?.let { path -> "quic:\n  sockopts:\n    fdControlUnixSocket: ${HysteriaYaml.scalar(path)}\n" }
            .orEmpty()
        val serverAddress = serverOverride ?: endpoint.server
        config.writeText(
            "server: ${HysteriaYaml.scalar(serverAddress)}\n" +
                "auth: ${HysteriaYaml.scalar(token)}" +
                "\ntls:\n  sni: " +
                "${HysteriaYaml.scalar(endpoint.sni)}\n" +
                fdControl +
                HysteriaBandwidthPolicy.yamlFragment(directRateLimitMbps) +
                "socks5:\n" +
                "  listen: 127.0.0.1:$socksPort\n"
        )
        // Restrict the config (it contains the auth token) to the owner only.
        config.setReadable(false, false)
        config.setWritable(false, false)
        // Clearing the bits for everyone and then granting them with ownerOnly set to true leaves
        // only the owner's read and write bits.
        config.setReadable(true, true)
        config.setWritable(true, true)
        runtimeConfig = config

        val processBuilder = ProcessBuilder(binary.absolutePath, "client", "-c", config.absolutePath)
            .redirectErrorStream(true)
        processBuilder.environment()["HYSTERIA_DISABLE_UPDATE_CHECK"] = "1"

        // closed is checked again under the lock, so a close that runs after the first check stops
        // the spawn instead of missing a process it cannot see.
        val started = synchronized(lifecycleLock) {
            check(!closed) { "Hysteria start отменён" }
            processBuilder.start().also { process = it }
        }
        outputDrainer = Thread(
            {
                // The stop predicate turns true once close has run or process no longer refers to
                // this child.
                HysteriaOutputDrainer.drain(
                    started.inputStream,
                    { stopping || process !== started },
                    ::recordCoreLog,
                    { error ->
                        healthy = false
                        recordCoreLog("output reader failed: ${error.javaClass.simpleName}")
                    }
                )
            },
            "hysteria-output"
        ).apply {
            isDaemon = true
            start()
        }

        // Uses nanoTime so wall-clock changes do not affect the wait. With the 6000 ms default and
        // 150 ms sleeps, there are at most about 40 polls, and fewer once probe time is counted.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        while (System.nanoTime() < deadline) {
            if (!started.isAlive) {
                // The short join gives the output thread a chance to record the child's last lines
                // before the message is built.
                outputDrainer?.join(100L)
                val message = failureWithCore("Hysteria 2 завершилась до подключения")
                close()
                throw IOException(message)
            }
            // The cheap 250 ms connect check runs first, so the slower probe is attempted only
            // once the port accepts connections.
            if (isSocksReady() && probeEndToEnd()) {
                healthy = true
                return
            }
            Thread.sleep(150L)
        }
        val message = failureWithCore("Hysteria 2 не установила рабочий Direct-туннель")
        close()
        throw IOException(message)
    }

    internal fun recordCoreLog(raw: String) {
        val clean = sanitizeCoreLog(raw)
        if (clean.isBlank()) return
        synchronized(coreLog) {
            // Evicts the oldest entries, so a seventh line pushes out the first.
            while (coreLog.size >= MAX_LOG_LINES) coreLog.removeFirst()
            coreLog.addLast(clean.take(MAX_LOG_LINE_CHARS))
        }
    }

    private fun sanitizeCoreLog(raw: String): String = raw
        .replace(token, "<redacted>")
        .replace('\r', ' ')
        .replace('\n', ' ')
        .trim()

    private fun recentOutput(): String = synchronized(coreLog) {
        coreLog.joinToString(" | ")
    }

    private fun failureWithCore(base: String): String {
        val output = recentOutput()
        return if (output.isBlank()) base else "$base. Hysteria core: $output"
    }

    fun isRunning(): Boolean = process?.isAlive == true && healthy

    /**
     * Any exception, including a refused connection, yields false.
     */
    private fun isSocksReady(timeoutMillis: Int = 250): Boolean = runCatching {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(InetAddress.getByName("127.0.0.1"), socksPort), timeoutMillis)
        }
    }.isSuccess

    // Performs a SOCKS5 handshake and CONNECT through the local proxy to verify the tunnel works end to end.
    private fun probeEndToEnd(timeoutMillis: Int = 1_500): Boolean = runCatching {
        Socket().use { socket ->
            socket.connect(
                InetSocketAddress(InetAddress.getByName("127.0.0.1"), socksPort),
                timeoutMillis
            )
            socket.soTimeout = timeoutMillis
            val input = DataInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            // Greeting: version 5, one method offered, no authentication.
            output.write(byteArrayOf(0x05, 0x01, 0x00))
            output.flush()
            val methodReply = ByteArray(2)
            input.readFully(methodReply)
            check(methodReply[0].toInt() == 0x05 && methodReply[1].toInt() == 0x00) { "SOCKS5 auth" }
            val destination = InetAddress.getByName(SOCKS_PROBE_HOST).address
            check(destination.size == 4) { "SOCKS probe должен быть IPv4" }
            // CONNECT request with address type 1 (IPv4), followed by the port as two big-endian
            // bytes; 443 becomes 0x01, 0xBB.
            output.write(byteArrayOf(0x05, 0x01, 0x00, 0x01) + destination + byteArrayOf((SOCKS_PROBE_PORT shr 8).toByte(), SOCKS_PROBE_PORT.toByte()))
            output.flush()
            val reply = ByteArray(4)
            input.readFully(reply)
            check(reply[0].toInt() == 0x05 && reply[1].toInt() == 0x00) { "SOCKS5 connect" }
            // Consumes the bound address according to its type: 4 bytes for IPv4, a
            // length-prefixed name, or 16 bytes for IPv6. The two port bytes are read after it.
            when (reply[3].toInt() and 0xff) {
                0x01 -> input.readFully(ByteArray(4))
                0x03 -> input.readFully(ByteArray(input.readUnsignedByte()))
                0x04 -> input.readFully(ByteArray(16))
                else -> error("SOCKS5 atyp")
            }
            input.readFully(ByteArray(2))
            true
        }
    }.getOrDefault(false)

    override fun close() {
        healthy = false
        val target = synchronized(lifecycleLock) {
            closed = true
            stopping = true
            // Swapping process out under the lock means only the first of several close calls gets
            // the child to destroy.
            process.also { process = null }
        }
        target?.let { started ->
            started.destroy()
            // Asks the child to exit gracefully first and forces termination only if it is still
            // alive after 2 seconds.
            if (!started.waitFor(2, TimeUnit.SECONDS)) {
                started.destroyForcibly()
                started.waitFor(500, TimeUnit.MILLISECONDS)
            }
        }
        val drainer = outputDrainer
        outputDrainer = null
        // Joining the current thread would just wait out the timeout, so a close running on the
        // output thread skips the wait.
        if (drainer != null && drainer !== Thread.currentThread()) {
            drainer.join(500)
            if (drainer.isAlive) drainer.interrupt()
        }
        // Removes the config file, which holds the auth token.
        runtimeConfig?.delete()
        runtimeConfig = null
    }

    companion object {
        /**
         * IPv4 literal and port used as the CONNECT target in probeEndToEnd; the host must resolve
         * to exactly 4 bytes.
         */
        private const val SOCKS_PROBE_HOST = "1.1.1.1"
        private const val SOCKS_PROBE_PORT = 443
        private const val MAX_LOG_LINES = 6
        private const val MAX_LOG_LINE_CHARS = 1024
    }
}
