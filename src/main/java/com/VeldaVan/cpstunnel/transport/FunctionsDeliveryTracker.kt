package com.VeldaVan.cpstunnel.transport

/**
 * Клиентская дедупликация по монотонному Delivery-ID: повтор уже принятого
 * пакета не применяется второй раз, пропуск номера считается ошибкой.
 */
class FunctionsDeliveryTracker {
    /**
     * Zero means nothing has been accepted yet, so the first valid ID is 1.
     */
    private var lastAccepted = 0L

    @Synchronized
    fun accept(rawId: String): FunctionsDeliveryDecision {
        val id = checkNotNull(rawId.toLongOrNull()) { "Некорректный Delivery-ID" }
        require(id > 0L) { "Некорректный Delivery-ID" }
        // A repeat of the last ID is acknowledged but not applied. After 4, ID 4 is not applied, 5
        // is accepted and 7 fails as a gap.
        if (id == lastAccepted) return FunctionsDeliveryDecision(false, id.toString())
        check(id == lastAccepted + 1L) {
            "Delivery gap: ожидался ${lastAccepted + 1}, получен $id"
        }
        lastAccepted = id
        return FunctionsDeliveryDecision(true, id.toString())
    }

    @Synchronized
    fun ackForNextPoll(): String? = lastAccepted.takeIf { it > 0L }?.toString()
}
