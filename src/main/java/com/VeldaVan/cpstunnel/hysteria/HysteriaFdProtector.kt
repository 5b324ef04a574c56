/*
 * Runs a filesystem Unix socket server that receives file descriptors from a peer. Each descriptor
 * is protected through VpnService and, if a network is available, bound to that network, and the
 * peer gets one status byte back. start creates the socket and a daemon accept thread, then
 * returns the path the peer should connect to. Clients are handled one at a time on that thread.
 * close tears everything down, and the shared closed flag decides whether accept errors get
 * reported.
 */
package com.VeldaVan.cpstunnel.hysteria

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.Os
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Защищает через VpnService исходящий UDP/QUIC fd Hysteria, полученный по
 * контрольному Unix-сокету файловой системы в app-private noBackupFilesDir.
 */
class HysteriaFdProtector(
    private val vpnService: VpnService,
    private val networkProvider: () -> Network?,
    private val socketTag: String,
    private val onUnderlyingNetwork: (Network) -> Unit,
    private val onDiagnostic: (String) -> Unit = {}
) : AutoCloseable {
    // close sets this flag and the accept loop reads it. start resets it, so an instance can be
    // started again after close.
    private val closed = AtomicBoolean(false)

    @Volatile
    private var boundSocket: LocalSocket? = null

    @Volatile
    private var serverSocket: LocalServerSocket? = null

    @Volatile
    private var acceptThread: Thread? = null

    @Volatile
    private var socketFile: File? = null

    fun start(): String {
        // Only one active start is allowed per instance. close clears boundSocket, which allows a
        // later start.
        check(boundSocket == null) { "Hysteria FD protector already started" }
        closed.set(false)

        val directory = File(vpnService.noBackupFilesDir, "fd")
        // mkdirs returns false when the directory already exists, so isDirectory covers that case.
        check(directory.mkdirs() || directory.isDirectory) { "Cannot create Hysteria FD control directory" }

        // Characters other than letters, digits, '_', '.' and '-' become underscores, and the
        // result is cut to 24 characters. The tag is used both as hash input and in the thread
        // name.
        val safeTag = socketTag.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(24)
        val pathText = HysteriaFdControlPath.build(
            baseDir = directory.absolutePath,
            socketTag = safeTag,
            nonce = System.nanoTime()
        )
        val path = File(pathText)
        // Removes any leftover entry at that path, because binding to an existing filesystem entry
        // fails.
        path.delete()

        val socket = LocalSocket(LocalSocket.SOCKET_STREAM)
        val server: LocalServerSocket
        try {
            // Binding and listening on a plain LocalSocket and then wrapping its descriptor yields
            // a server at a filesystem path.
            socket.bind(LocalSocketAddress(path.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
            Os.listen(socket.fileDescriptor, LISTEN_BACKLOG)
            server = LocalServerSocket(socket.fileDescriptor)
            boundSocket = socket
            serverSocket = server
            socketFile = path

            acceptThread = Thread({
                while (!closed.get()) {
                    val client = try {
                        server.accept()
                    } catch (e: Throwable) {
                        // An accept error after close is expected, so it ends the loop without
                        // being reported.
                        if (!closed.get()) {
                            onDiagnostic(
                                "Hysteria FD control accept failed: ${e.javaClass.simpleName}: ${e.message.orEmpty()}"
                            )
                        }
                        break
                    }
                    // If handling a client fails, the error is logged and a best-effort 0 byte is
                    // sent so the peer sees a rejection.
                    runCatching { handleClient(client) }
                        .onFailure { e ->
                            onDiagnostic("Hysteria FD protect failed: ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
                            runCatching {
                                client.outputStream.write(0)
                                client.outputStream.flush()
                            }
                        }
                    // Each client connection is closed after a single exchange, whether it
                    // succeeded or not.
                    runCatching { client.close() }
                }
            }, "hysteria-fd-$safeTag").apply {
                // The thread is a daemon, so it cannot keep the process alive.
                isDaemon = true
                start()
            }
        } catch (e: Throwable) {
            // If any setup step fails, the socket and the file are removed and the cause is
            // rethrown wrapped in an IOException.
            runCatching { socket.close() }
            path.delete()
            throw IOException("Не удалось запустить Android FD protector для Hysteria", e)
        }
        return path.absolutePath
    }

    private fun handleClient(client: LocalSocket) {
        // The peer must send at least one byte, because ancillary descriptors only become
        // available after a read. End of stream before that byte is an error.
        client.inputStream.read().also { marker ->
            if (marker < 0) throw IOException("Hysteria FD control closed before descriptor")
        }
        val descriptors = client.ancillaryFileDescriptors?.toList().orEmpty()
        if (descriptors.isEmpty()) throw IOException("Hysteria FD control did not receive a descriptor")

        var ok = true
        // Every descriptor is processed even after one fails, because ok is placed after the call.
        // A single rejection turns the reply into 0.
        descriptors.forEach { descriptor ->
            ok = protectDescriptor(descriptor) && ok
        }

        // The reply is 1 only if every descriptor was protected. When it is 0, the following throw
        // reaches the accept loop's failure handler.
        client.outputStream.write(if (ok) 1 else 0)
        client.outputStream.flush()
        if (!ok) throw IOException("Android rejected Hysteria QUIC socket protection")
    }

    private fun protectDescriptor(descriptor: FileDescriptor): Boolean {
        return try {
            // protect runs on a duplicate that use closes at once, which leaves the received
            // descriptor free for bindSocket.
            val accepted = ParcelFileDescriptor.dup(descriptor).use { duplicate ->
                vpnService.protect(duplicate.fd)
            }
            if (!accepted) {
                return false
            }
            // If the provider returns no network, the socket is only protected and the callback is
            // skipped.
            val underlying = networkProvider()
            if (underlying != null) {
                underlying.bindSocket(descriptor)
                onUnderlyingNetwork(underlying)
            }
            onDiagnostic("Hysteria QUIC fd protected${if (underlying != null) " and bound to physical network" else ""}")
            true
        } catch (e: Throwable) {
            onDiagnostic("Hysteria QUIC fd protect/bind failed: ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            false
        } finally {
            // The received descriptor is closed on every path, including the early false return.
            // The peer still holds its own copy.
            runCatching { Os.close(descriptor) }
        }
    }

    override fun close() {
        // Only the first call does any work; later calls return at once.
        if (!closed.compareAndSet(false, true)) return

        val server = serverSocket
        serverSocket = null
        // Each field is cleared before it is closed, and close failures are ignored so the rest of
        // teardown still runs.
        runCatching { server?.close() }

        val socket = boundSocket
        boundSocket = null
        runCatching { socket?.close() }

        val thread = acceptThread
        acceptThread = null
        // Interrupt and join are skipped when close runs on the accept thread itself. Otherwise
        // the join waits up to 500 ms.
        if (thread != null && thread !== Thread.currentThread()) {
            thread.interrupt()
            runCatching { thread.join(500L) }
        }

        // Closing the socket does not remove its filesystem entry, so the file is deleted here.
        socketFile?.delete()
        socketFile = null
    }

    companion object {
        private const val LISTEN_BACKLOG = 8
    }
}
