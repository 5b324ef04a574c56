/*
 * Stateless helpers that turn access modes and confirmation times into user-facing text. They also
 * decide which mode a user's suppression covers. Callers pass in the raw, stable and suppressed
 * modes themselves.
 */
package com.VeldaVan.cpstunnel.network

object NetworkAccessUiLogic {
    fun modeText(mode: MobileAccessMode): String = when (mode) {
        MobileAccessMode.UNKNOWN -> "Проверяю сеть…"
        MobileAccessMode.OPEN_INTERNET -> "Direct доступен"
        MobileAccessMode.WHITELIST_ONLY -> "Режим белых списков"
        MobileAccessMode.NO_MOBILE_NETWORK -> "Сеть недоступна"
    }

    fun monitorDescription(confirmMillis: Long): String {
        // Negative input counts as zero, and milliseconds are truncated to whole seconds, so
        // 45_500 gives 45.
        val seconds = (confirmMillis.coerceAtLeast(0) / 1_000L).toInt()
        // Four round values get fixed labels. Any other value is shown in seconds, never below 1,
        // so 500 ms reads as "1 сек".
        val delay = when (seconds) {
            30 -> "30 сек"
            60 -> "1 мин"
            90 -> "1 мин 30 сек"
            120 -> "2 мин"
            else -> "${seconds.coerceAtLeast(1)} сек"
        }
        return "Проверка идёт напрямую через физическую сеть; смена режима подтверждается не менее $delay."
    }

    /**
     * A definite raw reading wins over the stable mode. Raw UNKNOWN or NO_MOBILE_NETWORK falls
     * back to the stable mode, which may be null.
     */
    fun suppressionMode(
        stableMode: MobileAccessMode?,
        rawMode: MobileAccessMode,
    ): MobileAccessMode? = when (rawMode) {
        MobileAccessMode.OPEN_INTERNET,
        MobileAccessMode.WHITELIST_ONLY -> rawMode
        else -> stableMode
    }

    /**
     * Returns null for UNKNOWN and NO_MOBILE_NETWORK. The title depends on the previous mode only
     * when moving to OPEN_INTERNET, and confirmLabel appears only in the auto-switch texts.
     */
    fun transitionNotice(
        previous: MobileAccessMode?,
        current: MobileAccessMode,
        autoSwitch: Boolean,
        confirmLabel: String = "2 мин",
    ): TransitionNotice? = when (current) {
        MobileAccessMode.OPEN_INTERNET -> TransitionNotice(
            title = if (previous == MobileAccessMode.WHITELIST_ONLY)
                "Белые списки отключены"
            else
                "Direct доступен",
            text = if (autoSwitch)
                "Direct подтверждён $confirmLabel — активный маршрут вернётся на Direct"
            else
                "Наш сервер доступен напрямую; резервный обход не нужен",
        )

        MobileAccessMode.WHITELIST_ONLY -> TransitionNotice(
            title = "Обнаружены белые списки",
            text = if (autoSwitch)
                "Режим подтверждён $confirmLabel — маршрут переключится на резервный обход"
            else
                "Обычный интернет недоступен, доступен резервный обход",
        )

        MobileAccessMode.UNKNOWN,
        MobileAccessMode.NO_MOBILE_NETWORK -> null
    }

    /**
     * True only when auto-switching is on and the user has not suppressed exactly this mode.
     */
    fun canDescribeAutomaticSwitch(
        autoSwitchEnabled: Boolean,
        suppressedMode: MobileAccessMode?,
        currentMode: MobileAccessMode,
    ): Boolean = autoSwitchEnabled && suppressedMode != currentMode

    /**
     * Suppression survives a stable change only if it names the new stable mode; otherwise it
     * becomes null.
     */
    fun suppressionAfterStableChange(
        suppressedMode: MobileAccessMode?,
        newStableMode: MobileAccessMode,
    ): MobileAccessMode? = suppressedMode?.takeIf { it == newStableMode }

    data class TransitionNotice(
        val title: String,
        val text: String,
    )
}
