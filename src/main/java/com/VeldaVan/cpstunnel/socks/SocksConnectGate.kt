/*
 * Holds back data from the remote TCP stream until the SOCKS CONNECT success reply is written,
 * then releases it in order. onData buffers while the gate is pending and returns true once it is
 * active, telling the caller to forward directly. onClosed and open move the gate to CLOSED or
 * ACTIVE. Every method is synchronized, so data that arrives during open waits until the reply and
 * the prefix have been written, and only then sees ACTIVE.
 */
package com.VeldaVan.cpstunnel.socks

class SocksConnectGate(private val maxBufferedBytes: Int = MAX_BUFFERED_BYTES) {
    private val buffered = ArrayList<ByteArray>()

    private var bufferedBytes = 0

    private var state = State.PENDING

    private var closeReason: String? = null

    @Synchronized
    fun onData(data: ByteArray): Boolean {
        if (data.isEmpty()) return state == State.ACTIVE
        when (state) {
            State.PENDING -> {
                // The check is written as a subtraction so the sum cannot overflow; with 262,000
                // bytes buffered, a 200-byte chunk gives 200 > 144, which closes the gate and
                // discards everything.
                if (data.size > maxBufferedBytes - bufferedBytes) {
                    state = State.CLOSED
                    closeReason = "Буфер TCP до SOCKS CONNECT reply переполнен"
                    buffered.clear()
                    bufferedBytes = 0
                } else {
                    // The chunk is copied so that later reuse of the caller's array cannot alter
                    // the buffered prefix.
                    buffered.add(data.copyOf())
                    bufferedBytes += data.size
                }
            }
            State.ACTIVE -> return true
            State.CLOSED -> Unit
        }
        return false
    }

    /**
     * Returns true only when an active gate closes; a pending close instead stores a non-blank
     * reason that open later returns.
     */
    @Synchronized
    fun onClosed(reason: String?): Boolean =
        when (state) {
            State.PENDING -> {
                state = State.CLOSED
                closeReason =
                    reason?.takeIf { it.isNotBlank() }
                        ?: "Remote TCP stream закрыт до SOCKS CONNECT reply"
                buffered.clear()
                bufferedBytes = 0
                false
            }
            State.ACTIVE -> {
                state = State.CLOSED
                closeReason = reason
                true
            }
            State.CLOSED -> false
        }

    /**
     * Сначала отправляет success reply, затем единым атомарным шагом пробрасывает
     * весь накопленный prefix. Если отправка не удалась, gate остаётся закрытым.
     */
    @Synchronized
    fun open(
        writeSuccess: () -> Unit,
        writeData: (ByteArray) -> Unit,
    ): String? {
        // A closed gate returns its reason instead of throwing, while a second open on an active
        // gate fails the check.
        if (state == State.CLOSED) return closeReason ?: "Remote TCP stream закрыт"
        check(state == State.PENDING) { "SOCKS CONNECT gate уже открыт" }
        try {
            writeSuccess()
            buffered.forEach(writeData)
            buffered.clear()
            bufferedBytes = 0
            state = State.ACTIVE
            return null
        } catch (error: Throwable) {
            state = State.CLOSED
            buffered.clear()
            bufferedBytes = 0
            closeReason = error.message ?: error.javaClass.simpleName
            throw error
        }
    }

    private enum class State {
        PENDING,
        ACTIVE,
        CLOSED,
    }

    private companion object {
        const val MAX_BUFFERED_BYTES = 256 * 1024
    }
}
