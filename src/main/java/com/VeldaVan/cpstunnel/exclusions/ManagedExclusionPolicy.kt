/*
 * Models a versioned exclusion policy of app packages, domains and IP prefixes, and exposes
 * filtered views of the entries whose enabled flag is set. Each query reads the immutable lists
 * and returns a fresh collection, so calls need no order and share no mutable state. The companion
 * holds one fixed policy built in code, with its entries listed inline and no IP prefixes.
 */
package com.VeldaVan.cpstunnel.exclusions

/**
 * Data class, so equality and hashCode compare revision, hash and all three lists element by
 * element. ipPrefixes defaults to an empty list, so a policy built without IP rules (as BOOTSTRAP
 * is) yields an empty result from enabledIPPrefixes rather than null.
 */
data class ManagedExclusionPolicy(
    val revision: Long,
    val hash: String,
    val applications: List<ManagedAppExclusion>,
    val domains: List<ManagedDomainExclusion>,
    val ipPrefixes: List<ManagedIPExclusion> = emptyList()
) {
    /**
     * Keeps enabled entries, trims each package name and drops names left blank, then collects
     * into a LinkedHashSet. Duplicates that differ only by surrounding whitespace therefore
     * collapse, and first-seen order is kept. Example: enabled names " a.b ", "a.b" and "  " give
     * {"a.b"}. An empty applications list gives an empty set.
     */
    fun enabledPackages(): Set<String> = applications
        .asSequence()
        .filter { it.enabled }
        .map { it.packageName.trim() }
        .filter { it.isNotEmpty() }
        .toCollection(linkedSetOf())

    /**
     * Unlike enabledPackages, this returns whole entries in input order, with no trimming, no
     * blank filtering and no de-duplication. Each call allocates a new list.
     */
    fun enabledDomains(): List<ManagedDomainExclusion> = domains.filter { it.enabled }

    /**
     * Filters the same way as enabledDomains. It returns an empty list when ipPrefixes was left at
     * its default.
     */
    fun enabledIPPrefixes(): List<ManagedIPExclusion> = ipPrefixes.filter { it.enabled }

    companion object {
        /**
         * Fixed policy with revision 0, a hash of 64 '0' characters, 28 application entries, 22
         * domain entries and no IP prefixes. Every entry is given 0 as its first argument. Each
         * domain entry passes true as its fourth argument. Each app entry passes only four
         * arguments, so whether enabledPackages returns them depends on the value
         * ManagedAppExclusion gives enabled when it is not passed. Because it is a companion val,
         * one shared instance is built once when the companion is first accessed.
         */
        val BOOTSTRAP: ManagedExclusionPolicy = ManagedExclusionPolicy(
            revision = 0L,
            hash = "0".repeat(64),
            applications = listOf(
                ManagedAppExclusion(0, "ru.rostel", "Госуслуги", "Государственные сервисы"),
                ManagedAppExclusion(0, "com.vkontakte.android", "VK", "Социальные сети"),
                ManagedAppExclusion(0, "com.vk.im", "VK Мессенджер", "Мессенджеры"),
                ManagedAppExclusion(0, "com.wildberries.ru", "Wildberries", "Маркетплейсы"),
                ManagedAppExclusion(0, "ru.ozon.app.android", "Ozon", "Маркетплейсы"),
                ManagedAppExclusion(0, "com.yandex.searchapp", "Яндекс", "Яндекс"),
                ManagedAppExclusion(0, "com.yandex.browser", "Яндекс Браузер", "Яндекс"),
                ManagedAppExclusion(0, "ru.yandex.yandexmaps", "Яндекс Карты", "Яндекс"),
                ManagedAppExclusion(0, "ru.yandex.taxi", "Яндекс Go", "Яндекс"),
                ManagedAppExclusion(0, "rtb.mobile.android", "RUTUBE", "Видео"),
                ManagedAppExclusion(0, "ru.zen.android", "Дзен", "Контент"),
                ManagedAppExclusion(0, "com.avito.android", "Авито", "Объявления"),
                ManagedAppExclusion(0, "ru.oneme.app", "MAX", "Мессенджеры"),
                ManagedAppExclusion(0, "ru.sberbankmobile", "СберБанк", "Банки"),
                ManagedAppExclusion(0, "com.idamob.tinkoff.android", "Т-Банк", "Банки"),
                ManagedAppExclusion(0, "ru.alfabank.mobile.android", "Альфа-Банк", "Банки"),
                ManagedAppExclusion(0, "ru.vtb24.mobilebanking.android", "ВТБ", "Банки"),
                ManagedAppExclusion(0, "ru.gazprombank.android.mobilebank.app", "Газпромбанк", "Банки"),
                ManagedAppExclusion(0, "logo.com.mbanking", "ПСБ", "Банки"),
                ManagedAppExclusion(0, "ru.nspk.mirpay", "Mir Pay", "Платежи"),
                ManagedAppExclusion(0, "ru.mts.mymts", "Мой МТС", "Связь"),
                ManagedAppExclusion(0, "ru.megafon.mlk", "МегаФон", "Связь"),
                ManagedAppExclusion(0, "ru.beeline.services", "билайн", "Связь"),
                ManagedAppExclusion(0, "ru.tele2.mytele2", "t2", "Связь"),
                ManagedAppExclusion(0, "com.dartit.RTcabinet", "Ростелеком", "Связь"),
                ManagedAppExclusion(0, "com.logistic.sdek", "CDEK", "Доставка"),
                ManagedAppExclusion(0, "ru.instamart", "Купер", "Доставка"),
                ManagedAppExclusion(0, "ru.sbcs.store", "Самокат", "Доставка")
            ),
            domains = listOf(
                ManagedDomainExclusion(0, "gosuslugi.ru", "Госуслуги", true, "Государственные сервисы"),
                ManagedDomainExclusion(0, "vk.com", "VK", true, "Социальные сети"),
                ManagedDomainExclusion(0, "vk.ru", "VK", true, "Социальные сети"),
                ManagedDomainExclusion(0, "wildberries.ru", "Wildberries", true, "Маркетплейсы"),
                ManagedDomainExclusion(0, "wb.ru", "Wildberries", true, "Маркетплейсы"),
                ManagedDomainExclusion(0, "ozon.ru", "Ozon", true, "Маркетплейсы"),
                ManagedDomainExclusion(0, "yandex.ru", "Яндекс", true, "Яндекс"),
                ManagedDomainExclusion(0, "ya.ru", "Яндекс", true, "Яндекс"),
                ManagedDomainExclusion(0, "rutube.ru", "RUTUBE", true, "Видео"),
                ManagedDomainExclusion(0, "dzen.ru", "Дзен", true, "Контент"),
                ManagedDomainExclusion(0, "avito.ru", "Авито", true, "Объявления"),
                ManagedDomainExclusion(0, "mts.ru", "МТС", true, "Связь"),
                ManagedDomainExclusion(0, "megafon.ru", "МегаФон", true, "Связь"),
                ManagedDomainExclusion(0, "beeline.ru", "билайн", true, "Связь"),
                ManagedDomainExclusion(0, "t2.ru", "t2", true, "Связь"),
                ManagedDomainExclusion(0, "kuper.ru", "Купер", true, "Доставка"),
                ManagedDomainExclusion(0, "samokat.ru", "Самокат", true, "Доставка"),
                ManagedDomainExclusion(0, "rzd.ru", "РЖД", true, "Транспорт"),
                ManagedDomainExclusion(0, "aeroflot.ru", "Аэрофлот", true, "Транспорт"),
                ManagedDomainExclusion(0, "flypobeda.ru", "Победа", true, "Транспорт"),
                ManagedDomainExclusion(0, "tutu.ru", "Туту", true, "Транспорт"),
                ManagedDomainExclusion(0, "gismeteo.ru", "Gismeteo", true, "Погода")
            )
        )
    }
}
