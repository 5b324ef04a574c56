package com.VeldaVan.cpstunnel.provisioning

object AccessInputParser {
    fun parse(raw: String, currentServiceUrl: String): BootstrapConfig {
        val input = raw.trim()
        require(input.isNotBlank()) { "Введите VPN-токен или строку импорта" }
        if (input.startsWith("cpstunnel://", ignoreCase = true)) {
            return BootstrapConfigParser.parse(input)
        }

        val serviceUrl = currentServiceUrl.trim().trimEnd('/')
        require(serviceUrl.startsWith("https://", ignoreCase = true)) {
            "Сервер конфигурации должен начинаться с https://"
        }
        require(input.length >= 16) { "VPN-токен должен быть не короче 16 символов" }
        return BootstrapConfig(serviceUrl = serviceUrl, token = input, fallbackTransportUrl = null)
    }
}
