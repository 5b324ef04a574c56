/*
 * Holds the fixed onboarding script and the rule for when to show it. There is one content entry
 * per step, in the order CONNECT, BYPASS, EXCLUSIONS, ACCOUNT. This matches OnboardingStep's
 * declaration order.
 */
package com.VeldaVan.cpstunnel.ui

object OnboardingUiLogic {
    /**
     * Each of the four steps appears exactly once, and each entry's index equals its step's
     * ordinal. A new enum value needs an entry at the matching position to keep that true.
     */
    val steps: List<OnboardingStepContent> = listOf(
        OnboardingStepContent(
            step = OnboardingStep.CONNECT,
            title = "Подключение",
            body = "Нажмите большую кнопку на главной, чтобы включить Hysteria 2 VPN. Приложение выбирает доступный VPN-сервер.",
            primaryAction = "Далее"
        ),
        OnboardingStepContent(
            step = OnboardingStep.BYPASS,
            title = "Серверы",
            body = "Если один сервер недоступен, TunFox попробует другой сервер Hysteria 2. Вы можете выбрать сервер вручную.",
            primaryAction = "Далее"
        ),
        OnboardingStepContent(
            step = OnboardingStep.EXCLUSIONS,
            title = "Исключения",
            body = "Приложения и сайты в исключениях работают напрямую, вне VPN. Это полезно для сервисов, которым VPN мешает: их трафик не проходит через TunFox.",
            primaryAction = "Открыть исключения"
        ),
        OnboardingStepContent(
            step = OnboardingStep.ACCOUNT,
            title = "Аккаунт",
            body = "Приложением можно пользоваться без аккаунта, но лучше создать аккаунт: так проще восстановить доступ и баланс, а также управлять привязанными устройствами.",
            primaryAction = "Создать / привязать аккаунт"
        )
    )

    /**
     * Onboarding is shown only until it is completed: false gives true and true gives false.
     */
    fun shouldShow(hasCompleted: Boolean): Boolean = !hasCompleted
}
