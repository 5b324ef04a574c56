package com.VeldaVan.cpstunnel.transport

internal class FunctionsPushBatchTracker(
    private val idFactory: () -> String
) {
    private var pending: FunctionsPendingPush? = null

    @Synchronized
    fun stage(body: ByteArray): FunctionsPendingPush {
        // One batch at a time: staging again before it is acknowledged throws.
        check(pending == null) { "Предыдущий push ещё не подтверждён" }
        require(body.isNotEmpty()) { "Пустой batch" }
        // The copy keeps the bytes resent by retry exactly as they were staged.
        return FunctionsPendingPush(idFactory(), body.copyOf()).also {
            require(it.id.isNotBlank()) { "Пустой Batch-ID" }
            pending = it
        }
    }

    @Synchronized
    fun retry(): FunctionsPendingPush =
        checkNotNull(pending) { "Нет pending push" }

    @Synchronized
    fun acknowledge(id: String) {
        // With nothing pending this does nothing; a different ID throws and leaves the batch
        // pending.
        val current = pending ?: return
        check(current.id == id) { "Подтверждён другой Batch-ID" }
        pending = null
    }
}
