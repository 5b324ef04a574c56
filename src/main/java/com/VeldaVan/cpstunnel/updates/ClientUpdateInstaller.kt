/*
 * Downloads a client update APK into the app cache and checks it against the release's declared
 * size, SHA-256, package name, version code and signers. It also builds the intents Android needs
 * to install it. downloadAndVerify first tries to reuse a finished or partial file that passes
 * verification. It then asks rankedDownloadUrls for an ordered list of candidates: mirrors that
 * passed a timed probe, followed by the MASTER URL. Each candidate goes through downloadCandidate
 * and then verifyDownloadedFile. Bytes land in a ".download" temp file, which is renamed to the
 * final name only after verification passes, and host rules decide which URLs are accepted and
 * which requests carry the token.
 */
package com.VeldaVan.cpstunnel.updates

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * Holds the context used for the cache directory, the package manager and the FileProvider
 * authority, and one HTTP client shared by every download and probe.
 */
class ClientUpdateInstaller(
    private val activity: Context,
    private val httpClient: OkHttpClient = defaultClient(),
) {
    companion object {
        /**
         * Upper bound of 200 MiB (209,715,200 bytes), applied both to the declared release size
         * and to the bytes actually written during a download.
         */
        const val MAX_APK_BYTES = 200L * 1024L * 1024L
        /**
         * Each mirror probe asks for the first 256 KiB, or for the whole file when the release is
         * smaller than that.
         */
        private const val MIRROR_PROBE_BYTES = 256L * 1024L
        /**
         * Only the first 16 entries of release.downloadUrls are considered, which also caps the
         * probe thread pool at 16 threads.
         */
        private const val MAX_MIRROR_CANDIDATES = 16
        /**
         * Download progress is reported at most once per 200 ms, plus one extra report when the
         * final byte arrives.
         */
        private const val PROGRESS_INTERVAL_NANOS = 200_000_000L
        private const val LOCAL_CARRIER_HOST = "127.0.0.1"
        private const val LOCAL_CARRIER_PORT = 10808
        /**
         * Factory whose client sends every request through a SOCKS proxy on the loopback address,
         * port 10808.
         */
        fun viaLocalCarrier(activity: Context) =
            ClientUpdateInstaller(activity, defaultClient(routeThroughLocalCarrier = true))

        /**
         * Redirects are disabled, so a 3xx answer becomes an HTTP_3xx failure for that candidate
         * instead of leading to another host. Connection failures are not retried silently, and a
         * call timeout of zero leaves only the connect, read and write timeouts bounding a
         * request.
         */
        private fun defaultClient(routeThroughLocalCarrier: Boolean = false): OkHttpClient {
            val builder = OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .protocols(listOf(Protocol.HTTP_1_1))
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .callTimeout(0, TimeUnit.SECONDS)
            if (routeThroughLocalCarrier) {
                builder.proxy(
                    Proxy(
                        Proxy.Type.SOCKS,
                        InetSocketAddress.createUnresolved(
                            LOCAL_CARRIER_HOST,
                            LOCAL_CARRIER_PORT,
                        ),
                    ),
                )
            }
            return builder.build()
        }

        private fun effectiveHttpsPort(uri: Uri): Int =
            if (uri.port == -1) 443 else uri.port

        /**
         * downloadCandidate turns these statuses into IOExceptions, so they go through the limited
         * retry path instead of failing the candidate at once.
         */
        private fun isTransientHttp(code: Int): Boolean =
            code == 408 || code == 429 || code in 500..504

        /**
         * Strong ETag made of the quoted text "sha256-" plus the lowercase hash. It is sent as
         * If-Range, so under HTTP range rules the server honours a resume only while its file
         * carries that validator.
         */
        private fun releaseEtag(release: ClientUpdateRelease): String =
            "\"sha256-${release.sha256.lowercase()}\""
    }

    /**
     * Returns a verified APK in cacheDir/client-updates or throws ClientUpdateException, whose
     * event is "download_failed" or "verify_failed" and whose code names the reason. All network
     * and disk work blocks the calling thread, apart from the parallel mirror probes.
     */
    fun downloadAndVerify(
        release: ClientUpdateRelease,
        token: String,
        currentVersionCode: Long,
        trustedServiceUrl: String,
        onProgress: (ClientUpdateProgress) -> Unit = {},
    ): File {
        // Rejects the release before any disk or network work when the policy says it is not an
        // upgrade over currentVersionCode.
        if (!ClientUpdatePolicy.shouldOffer(currentVersionCode, release.versionCode))
            throw ClientUpdateException("verify_failed", "VERSION_NOT_NEWER", "Обновление не новее установленной версии")
        // Zero, negative and over-200-MiB sizes stop here, so every later step can compare file
        // lengths directly against sizeBytes.
        if (release.sizeBytes <= 0 || release.sizeBytes > MAX_APK_BYTES)
            throw ClientUpdateException("download_failed", "BAD_SIZE", "Некорректный размер APK")
        onProgress(ClientUpdateProgress(ClientUpdateStage.SELECTING_SOURCE, 0, release.sizeBytes))
        val directory = File(activity.cacheDir, "client-updates").apply { mkdirs() }
        // The file name holds both versionCode and releaseId, so two releases with the same
        // version code never share a cached file.
        val destination = File(directory, "cpstunnel-${release.versionCode}-${release.releaseId}.apk")
        val temp = File(directory, "${destination.name}.download")
        // A complete-looking final file is verified again instead of being trusted. If that fails
        // it is deleted and the normal download path runs.
        if (destination.isFile && destination.length() == release.sizeBytes) {
            if (tryVerifyExisting(destination, release, onProgress)) return destination
            destination.delete()
        }
        // planExisting looks at the temp length. RESET discards the temp file, VERIFY treats it as
        // a finished download, and any other action keeps it so downloadCandidate can resume from
        // its current length.
        when (ClientUpdateDownloadPolicy.planExisting(temp.length(), release.sizeBytes)) {
            ClientUpdateDownloadAction.RESET -> temp.delete()
            ClientUpdateDownloadAction.VERIFY -> {
                if (tryVerifyExisting(temp, release, onProgress)) {
                    // Any existing final file is removed first, so the rename target is free.
                    destination.delete()
                    if (!temp.renameTo(destination)) {
                        throw ClientUpdateException("download_failed", "FINALIZE_FAILED", "Не удалось подготовить APK к установке")
                    }
                    return destination
                }
                temp.delete()
            }
            else -> Unit
        }
        var lastError: ClientUpdateException? = null
        // Candidates come fastest probe first with the MASTER URL last. The temp file is shared
        // across candidates, so bytes fetched from one candidate are resumed by the next unless
        // verification rejected them.
        for (candidate in rankedDownloadUrls(release, trustedServiceUrl, token)) {
            try {
                downloadCandidate(candidate, release, token, trustedServiceUrl, temp, onProgress)
                verifyDownloadedFile(temp, release, onProgress)
                destination.delete()
                if (!temp.renameTo(destination)) {
                    throw ClientUpdateException("download_failed", "FINALIZE_FAILED", "Не удалось подготовить APK к установке")
                }
                return destination
            } catch (error: ClientUpdateException) {
                lastError = error
                // FINALIZE_FAILED and SIZE_OVERFLOW abort the whole loop; every other
                // ClientUpdateException moves on to the next candidate.
                if (error.code == "FINALIZE_FAILED" || error.code == "SIZE_OVERFLOW") throw error
                // Bytes that failed verification are deleted so the next candidate starts from
                // zero. A plain download failure keeps the partial bytes for a resume.
                if (error.event == "verify_failed") temp.delete()
            } catch (error: Exception) {
                lastError = ClientUpdateException(
                    "download_failed",
                    "NETWORK_OR_IO",
                    error.message ?: "Не удалось скачать APK",
                )
            }
        }
        // Reached only after every candidate has failed, and reports the last candidate's failure.
        throw lastError ?: ClientUpdateException(
            "download_failed",
            "NO_DOWNLOAD_SOURCE",
            "Нет доступного сервера обновления",
        )
    }

    /**
     * Fills temp from one URL, appending from temp's current length, and returns only once temp
     * holds exactly sizeBytes. It throws ClientUpdateException for HTTP errors, hash-header
     * mismatches, range problems and exhausted retries.
     */
    private fun downloadCandidate(
        downloadUrl: String,
        release: ClientUpdateRelease,
        token: String,
        trustedServiceUrl: String,
        temp: File,
        onProgress: (ClientUpdateProgress) -> Unit,
    ) {
        // resetConsumed allows a single restart from zero when the server refuses a resume.
        // transientAttempts counts IOExceptions across all iterations for this candidate.
        var resetConsumed = false
        var transientAttempts = 0
        while (true) {
            // Checked again on every iteration, because an earlier attempt or candidate may have
            // left temp in a state that planExisting rejects.
            if (ClientUpdateDownloadPolicy.planExisting(temp.length(), release.sizeBytes) ==
                ClientUpdateDownloadAction.RESET
            ) {
                temp.delete()
            }
            // Example: temp holds 1,000,000 bytes, so the request carries "Range: bytes=1000000-"
            // and the release ETag in If-Range.
            val offset = temp.length().coerceAtLeast(0L)
            // Identity encoding keeps the body bytes equal to the file bytes, so the offset and
            // Content-Range arithmetic matches what is on disk.
            val request = Request.Builder().url(downloadUrl).header("Accept-Encoding", "identity").apply {
                // The token header goes only to URLs that pass the MASTER origin rules, never to
                // mirrors.
                if (isMasterDownloadUrl(downloadUrl, trustedServiceUrl))
                    header("X-CPS-Token", token)
                if (offset > 0L) {
                    header("Range", "bytes=$offset-")
                    header("If-Range", releaseEtag(release))
                }
            }.get().build()
            try {
                // Transient statuses are thrown as IOException so they reach the retry branch
                // below. Any other non-2xx status fails the candidate immediately.
                httpClient.newCall(request).execute().use { response ->
                    if (isTransientHttp(response.code)) throw IOException("transient HTTP ${response.code}")
                    if (!response.isSuccessful) {
                        throw ClientUpdateException(
                            "download_failed",
                            "HTTP_${response.code}",
                            "Сервер не отдал APK: HTTP ${response.code}",
                        )
                    }
                    // A mirror must echo the published hash in X-CPS-SHA256. The MASTER may leave
                    // the header out but must not announce a different hash.
                    val remoteSha = response.header("X-CPS-SHA256")?.trim()
                    val isMasterRequest = isMasterDownloadUrl(downloadUrl, trustedServiceUrl)
                    if (!isMasterRequest && (
                            remoteSha.isNullOrEmpty() ||
                                !ClientUpdatePolicy.sameSha256(remoteSha, release.sha256)
                            )
                    ) {
                        throw ClientUpdateException("download_failed", "MIRROR_METADATA_MISMATCH", "Зеркало не подтвердило опубликованный SHA-256")
                    }
                    if (isMasterRequest && !remoteSha.isNullOrEmpty() &&
                        !ClientUpdatePolicy.sameSha256(remoteSha, release.sha256)
                    ) {
                        throw ClientUpdateException("download_failed", "MIRROR_METADATA_MISMATCH", "MASTER отдаёт другой SHA-256")
                    }
                    val body = response.body ?: throw IOException("empty response body")
                    // validateResponse checks the status, Content-Range and length against the
                    // requested offset. Only an APPEND result lets bytes be written.
                    val action = ClientUpdateDownloadPolicy.validateResponse(
                        requestedOffset = offset,
                        totalBytes = release.sizeBytes,
                        statusCode = response.code,
                        contentRange = response.header("Content-Range"),
                        contentLength = body.contentLength(),
                    )
                    // A non-APPEND answer to a request from offset 0 is fatal. For a resume, temp
                    // is deleted once and the loop retries from zero, and a second mismatch is
                    // fatal.
                    if (action != ClientUpdateDownloadAction.APPEND) {
                        if (offset <= 0L || resetConsumed) {
                            throw ClientUpdateException(
                                "download_failed",
                                "RANGE_MISMATCH",
                                "Сервер вернул несовместимый диапазон APK",
                            )
                        }
                        resetConsumed = true
                        temp.delete()
                    } else {
                        // written starts at the offset, so the overflow check and the progress
                        // figures cover the whole file rather than just this response.
                        var written = offset
                        var lastProgressAt = System.nanoTime()
                        onProgress(
                            ClientUpdateProgress(
                                ClientUpdateStage.DOWNLOADING,
                                offset,
                                release.sizeBytes,
                            ),
                        )
                        // The output stream opens in append mode, so new bytes follow the partial
                        // bytes already in temp.
                        body.byteStream().use { input ->
                            FileOutputStream(temp, true).use { output ->
                                val buffer = ByteArray(8_192)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    written += read
                                    // The check runs before writing, so temp never grows past
                                    // sizeBytes. Example: sizeBytes 10,000, offset 8,000 and a
                                    // 4,096-byte read give written 12,096, which throws with
                                    // nothing written.
                                    if (written > release.sizeBytes || written > MAX_APK_BYTES) {
                                        throw ClientUpdateException(
                                            "download_failed",
                                            "SIZE_OVERFLOW",
                                            "APK превышает заявленный размер",
                                        )
                                    }
                                    output.write(buffer, 0, read)
                                    val now = System.nanoTime()
                                    // Reports when the last byte has arrived or when 200 ms have
                                    // passed since the previous report.
                                    if (
                                        written == release.sizeBytes ||
                                        now - lastProgressAt >= PROGRESS_INTERVAL_NANOS
                                    ) {
                                        lastProgressAt = now
                                        onProgress(
                                            ClientUpdateProgress(
                                                ClientUpdateStage.DOWNLOADING,
                                                written,
                                                release.sizeBytes,
                                            ),
                                        )
                                    }
                                }
                                // Syncs the appended bytes to storage before the length checks and
                                // before any later resume relies on temp.length().
                                output.fd.sync()
                            }
                        }
                        // A clean end of stream short of the full size becomes an IOException. It
                        // is then treated as transient and, if bytes arrived, retried with a Range
                        // request.
                        if (written != release.sizeBytes || temp.length() != release.sizeBytes) {
                            throw IOException("unexpected EOF at ${temp.length()} of ${release.sizeBytes}")
                        }
                    }
                }
                // After a range-mismatch reset temp is empty, so this falls through and the loop
                // sends a fresh request from offset 0.
                if (temp.length() == release.sizeBytes) return
            } catch (error: ClientUpdateException) {
                // Rethrown explicitly so it never enters the IOException retry branch, whatever
                // its superclass is.
                throw error
            } catch (error: IOException) {
                transientAttempts += 1
                // A retry is allowed only when this attempt grew temp, and canRetry caps the total
                // count. Example: a connection drop after 3 MB counts as progress and resumes from
                // the new length, while a drop with no new bytes fails the candidate.
                val madeProgress = temp.length() > offset
                if (!madeProgress || !ClientUpdateDownloadPolicy.canRetry(transientAttempts)) {
                    throw ClientUpdateException(
                        "download_failed",
                        "NETWORK_OR_IO",
                        error.message ?: "Не удалось скачать APK",
                    )
                }
            }
        }
    }

    /**
     * Installing from this app requires the user-granted permission to install unknown apps.
     * unknownSourcesIntent opens the screen where the user grants it.
     */
    fun canRequestPackageInstalls(): Boolean = activity.packageManager.canRequestPackageInstalls()

    /**
     * Opens the per-app unknown-sources settings screen for this package.
     */
    fun unknownSourcesIntent(): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            "package:${activity.applicationContext.packageName}".toUri(),
        )

    /**
     * The APK is exposed through a FileProvider with the authority
     * "<package>.client-update-provider". getUriForFile throws IllegalArgumentException if that
     * provider's configured paths do not cover the file.
     */
    fun installIntent(apk: File): Intent {
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.applicationContext.packageName}.client-update-provider",
            apk,
        )
        return Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = uri
            // The read grant lets the installer open the content URI, and NEW_TASK allows starting
            // the intent from a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * Validates the trusted URL and the MASTER URL first, throwing on failure. It then filters the
     * mirrors, probes them in parallel and returns the ones that passed, ordered by probe time,
     * with the MASTER URL appended.
     */
    private fun rankedDownloadUrls(
        release: ClientUpdateRelease,
        trustedServiceUrl: String,
        token: String,
    ): List<String> {
        val trustedUri = trustedServiceUri(trustedServiceUrl)
        val masterUrl = validateMasterDownloadUrl(release, trustedUri)
        // The set drops duplicate mirror URLs after trimming. Entries beyond the first 16 are
        // ignored even when they are valid.
        val mirrors = buildSet<String> {
            release.downloadUrls.asSequence().take(MAX_MIRROR_CANDIDATES).forEach { raw ->
                val value = raw.trim()
                if (value.isNotEmpty() && isTrustedMirrorUrl(value, trustedUri)) add(value)
            }
        }
        if (mirrors.isEmpty()) return listOf(masterUrl)
        // Example: a 100 KiB release probes 102,400 bytes, while a 5 MiB release probes 262,144
        // bytes.
        val probeBytes = minOf(MIRROR_PROBE_BYTES, release.sizeBytes)
        // Derived from httpClient, so it keeps the proxy and redirect settings but uses tighter
        // timeouts.
        val probeClient = httpClient.newBuilder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .build()
        // One thread per mirror lets all probes run at once. shutdownNow in the finally block
        // interrupts any probe still running.
        val executor = Executors.newFixedThreadPool(mirrors.size)
        try {
            // Each probe yields the URL with its elapsed nanoseconds, or null when any check
            // fails. Exceptions also become null through runCatching.
            val probes = mirrors.map { candidate -> Callable<Pair<String, Long>?> {
                val startedAt = System.nanoTime()
                val request = Request.Builder().url(candidate).get().apply {
                    header("Accept-Encoding", "identity")
                  // Asks for the first probeBytes bytes. Only a 206 carrying the published hash,
                  // the exact Content-Range and the full byte count counts as a pass.
                  header("Range", "bytes=0-${probeBytes - 1L}")
                  if (isMasterDownloadUrl(candidate, trustedServiceUrl)) header("X-CPS-Token", token)
                }.build()
                runCatching {
                    probeClient.newCall(request).execute().use { response ->
                        if (response.code != 206) return@runCatching null
                        val sha = response.header("X-CPS-SHA256")?.trim()
                        if (sha.isNullOrEmpty() ||
                            !ClientUpdatePolicy.sameSha256(sha, release.sha256)
                        ) return@runCatching null
                        // Example: a 256 KiB probe of a 1,000,000-byte release expects "bytes
                        // 0-262143/1000000". The received header is lowercased before the
                        // comparison.
                        val expectedRange =
                            "bytes 0-${probeBytes - 1L}/${release.sizeBytes}"
                        if ((response.header("Content-Range").orEmpty())
                                .lowercase() != expectedRange
                        ) return@runCatching null
                        val body = response.body ?: return@runCatching null
                        val declaredLength = body.contentLength()
                        // An unknown length (-1) is accepted here, and the read loop below counts
                        // the bytes instead.
                        if (declaredLength > 0 && declaredLength != probeBytes) return@runCatching null
                        var read = 0L
                        body.byteStream().use { input ->
                            val buffer = ByteArray(8_192)
                            // Never reads more than probeBytes, even when the server sends more.
                            while (read < probeBytes) {
                                val wanted =
                                    minOf(buffer.size.toLong(), probeBytes - read).toInt()
                                val count = input.read(buffer, 0, wanted)
                                if (count < 0) break
                                read += count
                            }
                        }
                        if (read != probeBytes) null else candidate to (System.nanoTime() - startedAt)
                    }
                }.getOrNull()
            } }
            // invokeAll waits at most 5 seconds in total. Unfinished probes are cancelled and
            // dropped, failed ones are dropped too, and the rest are sorted fastest first.
            val ranked = executor.invokeAll(probes, 5, TimeUnit.SECONDS)
                .mapNotNull { runCatching { it.takeUnless(Future<Pair<String, Long>?>::isCancelled)?.get() }.getOrNull() }
                .sortedBy { it.second }
                .map { it.first }
            // distinct keeps the MASTER URL from appearing twice if it also passed as a mirror.
            return (ranked + masterUrl).distinct()
        } finally {
            executor.shutdownNow()
        }
    }

    /**
     * Accepts only an https URL that has a non-blank host, and returns it parsed.
     */
    private fun trustedServiceUri(trustedServiceUrl: String): Uri {
        val trusted = runCatching { trustedServiceUrl.trim().toUri() }.getOrNull()
            ?: throw ClientUpdateException("download_failed", "BAD_TRUSTED_URL", "Некорректный адрес MASTER")
        if (!trusted.scheme.equals("https", true) || trusted.host.isNullOrBlank()) {
            throw ClientUpdateException("download_failed", "BAD_TRUSTED_URL", "MASTER должен использовать HTTPS")
        }
        return trusted
    }

    /**
     * The URL must be https on the trusted host and effective port, or form a pair of official
     * hosts on 443. Its path must be "/api/v3/client-update/download" and its id query must equal
     * releaseId; example: releaseId 42 requires id=42.
     */
    private fun validateMasterDownloadUrl(release: ClientUpdateRelease, trustedUrl: Uri): String {
        val uri = runCatching { release.downloadUrl.trim().toUri() }.getOrNull()
            ?: throw ClientUpdateException("download_failed", "BAD_URL", "Некорректная ссылка обновления")
        val trustedPair = isTrustedOfficialMasterPair(trustedUrl, uri)
        if (((!uri.scheme.equals("https", true) || !uri.host.equals(trustedUrl.host, true) ||
                effectiveHttpsPort(uri) != effectiveHttpsPort(trustedUrl)) && !trustedPair) ||
            uri.path != "/api/v3/client-update/download" ||
            uri.getQueryParameter("id") != release.releaseId.toString()
        ) {
            throw ClientUpdateException(
                "download_failed",
                "DOWNLOAD_HOST_MISMATCH",
                "Некорректная ссылка MASTER для обновления",
            )
        }
        return uri.toString()
    }

    /**
     * A mirror must be https on port 443 and sit on the trusted host, one of its subdomains or the
     * extra allowed domain. Its path must start with "/cps-client/" and it must have no query or
     * fragment. The leading dot in the suffix check stops a host that merely ends in the same
     * letters from matching.
     */
    private fun isTrustedMirrorUrl(raw: String, trustedUrl: Uri): Boolean {
        val uri = runCatching { raw.toUri() }.getOrNull() ?: return false
        val trustedHost = trustedUrl.host.orEmpty().lowercase()
        val host = uri.host.orEmpty().lowercase()
        // A known official MASTER host also accepts mirrors under the
        // vpn.test-master.example domain.
        val tunFoxBetaTenant =
            isKnownTunFoxMasterHost(trustedHost) &&
                host.endsWith(".vpn.test-master.example")
        return uri.scheme.equals("https", true) && host.isNotBlank() &&
            effectiveHttpsPort(uri) == 443 &&
            (host == trustedHost || host.endsWith(".$trustedHost") || tunFoxBetaTenant) &&
            uri.path.orEmpty().startsWith("/cps-client/") &&
            uri.query.isNullOrEmpty() && uri.fragment.isNullOrEmpty()
    }

    /**
     * Decides whether a URL gets the token. Both URLs must be https, and they must share host and
     * effective port or both be official hosts on 443.
     */
    private fun isMasterDownloadUrl(raw: String, trustedServiceUrl: String): Boolean {
        val candidate = runCatching { raw.toUri() }.getOrNull() ?: return false
        val trusted = runCatching { trustedServiceUrl.trim().toUri() }.getOrNull() ?: return false
        val exactOrigin = candidate.host.equals(trusted.host, true) &&
            effectiveHttpsPort(candidate) == effectiveHttpsPort(trusted)
        return candidate.scheme.equals("https", true) && trusted.scheme.equals("https", true) &&
            (exactOrigin || isTrustedOfficialMasterPair(trusted, candidate))
    }

    /**
     * Any two hosts from the official list may stand in for each other, but only on port 443.
     */
    private fun isTrustedOfficialMasterPair(trusted: Uri, candidate: Uri): Boolean =
        trusted.scheme.equals("https", true) && candidate.scheme.equals("https", true) &&
            effectiveHttpsPort(trusted) == 443 &&
            effectiveHttpsPort(candidate) == 443 &&
            isKnownTunFoxMasterHost(trusted.host) &&
            isKnownTunFoxMasterHost(candidate.host)

    // Hosts of the official MASTER servers.
    private fun isKnownTunFoxMasterHost(host: String?): Boolean =
        listOf("vpn.test-master.example", "api.vpn-service.example", "vpn-service.example", "www.vpn-service.example")
            .any { it.equals(host, true) }

    /**
     * Returns false for any failure, including an exception thrown by the progress callback.
     */
    private fun tryVerifyExisting(
        apk: File,
        release: ClientUpdateRelease,
        onProgress: (ClientUpdateProgress) -> Unit,
    ): Boolean = runCatching { verifyDownloadedFile(apk, release, onProgress) }.isSuccess

    /**
     * Runs the cheap size check first, then a full-file SHA-256, then package parsing and the
     * signer check. It reports the VERIFYING_SHA256, VERIFYING_SIGNATURE and READY stages along
     * the way.
     */
    private fun verifyDownloadedFile(
        apk: File,
        release: ClientUpdateRelease,
        onProgress: (ClientUpdateProgress) -> Unit,
    ) {
        if (!apk.isFile || apk.length() != release.sizeBytes)
            throw ClientUpdateException("verify_failed", "SIZE_MISMATCH", "Размер APK не совпадает с релизом")
        onProgress(
            ClientUpdateProgress(
                ClientUpdateStage.VERIFYING_SHA256,
                release.sizeBytes,
                release.sizeBytes,
            ),
        )
        val digest = MessageDigest.getInstance("SHA-256")
        apk.inputStream().use { input ->
            val buffer = ByteArray(8_192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Two lowercase hex digits per byte, giving 64 characters for SHA-256.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (!ClientUpdatePolicy.sameSha256(actual, release.sha256))
            throw ClientUpdateException("verify_failed", "SHA256_MISMATCH", "SHA-256 APK не совпадает")
        onProgress(
            ClientUpdateProgress(
                ClientUpdateStage.VERIFYING_SIGNATURE,
                release.sizeBytes,
                release.sizeBytes,
            ),
        )
        verifyPackageAndSigner(apk, release)
        onProgress(
            ClientUpdateProgress(
                ClientUpdateStage.READY,
                release.sizeBytes,
                release.sizeBytes,
            ),
        )
    }

    /**
     * The APK must parse, carry this app's package name and the release versionCode, and have
     * signers that ClientUpdateSignerPolicy judges compatible with the installed app's signers.
     */
    @Suppress("DEPRECATION")
    private fun verifyPackageAndSigner(apk: File, release: ClientUpdateRelease) {
        val packageManager = activity.packageManager
        val info = packageManager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw ClientUpdateException("verify_failed", "BAD_APK", "Android не смог прочитать APK")
        if (info.packageName != activity.applicationContext.packageName)
            throw ClientUpdateException("verify_failed", "WRONG_PACKAGE", "APK относится к другому приложению")
        if (packageVersionCode(info) != release.versionCode)
            throw ClientUpdateException("verify_failed", "VERSION_MISMATCH", "versionCode внутри APK не совпадает с релизом")
        val installed = packageManager.getPackageInfo(
            activity.applicationContext.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
        val installedSigners = signerDigests(installed!!)
        val updateSigners = signerDigests(info)
        if (!ClientUpdateSignerPolicy.isCompatible(installedSigners, updateSigners))
            throw ClientUpdateException("verify_failed", "SIGNER_MISMATCH", "Подпись APK не совпадает с установленным TunFox")
    }

    /**
     * Returns SHA-256 hex digests of the signer certificates: the content signers when there are
     * several, otherwise the full certificate history. Missing signingInfo yields an empty set,
     * and the linked set keeps order while dropping duplicates.
     */
    @Suppress("DEPRECATION")
    private fun signerDigests(info: PackageInfo): Set<String> {
        val signingInfo = info.signingInfo ?: return emptySet()
        val signers = if (signingInfo.hasMultipleSigners()) {
            signingInfo.apkContentsSigners.toList()
        } else {
            signingInfo.signingCertificateHistory.toList()
        }
        return signers.mapTo(linkedSetOf<String>()) { signer: Signature ->
            MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * longVersionCode joins versionCodeMajor and versionCode into one 64-bit value, which is
     * compared with the release's versionCode.
     */
    private fun packageVersionCode(info: PackageInfo): Long =
        info.longVersionCode
}
