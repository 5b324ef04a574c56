/*
 * Checks the addresses and tokens a client enters, and builds or vets the service-derived URLs the
 * app opens. Every check parses with java.net.URI inside runCatching, so a malformed string gives
 * an error message, null or false instead of an exception, and every check requires https. The
 * validate methods return the first failing rule as a user-facing message, or null when all rules
 * pass. The URL predicates compare scheme, host and port, and count an absent port as 443 when
 * they match origins.
 */
package com.VeldaVan.cpstunnel.config

import java.net.URI

internal object ClientConfigValidator {

    /**
     * The URL is checked before the token, so when both are bad only the address message is
     * returned. The token length is counted after trimming, so 15 characters plus spaces still
     * fails.
     */
    fun validate(functionUrl: String, token: String): String? = when {
        !isValidFunctionUrl(functionUrl) -> "Некорректный адрес обхода"
        token.trim().length < 16 -> "VPN-токен должен быть не короче 16 символов"
        else -> null
    }

    fun validateProvisioning(serviceUrl: String, token: String): String? {
        val service = runCatching { URI(serviceUrl.trim()) }.getOrNull()
        return when {
            // A parse failure leaves service null, which makes the scheme check false and returns
            // the server message. The token rule is reached only for an https URL with a host.
            service?.scheme.equals("https", ignoreCase = true) && !service?.host.isNullOrBlank() ->
                if (token.trim().length < 16) "VPN-токен должен быть не короче 16 символов" else null
            else -> "Сервер конфигурации должен быть корректным https:// адресом"
        }
    }

    fun accountDeletionUrl(serviceUrl: String): String? {
        val service = runCatching { URI(serviceUrl.trim()) }.getOrNull() ?: return null
        if (!service.scheme.equals("https", ignoreCase = true) ||
            service.host.isNullOrBlank() ||
            service.userInfo != null ||
            service.rawQuery != null ||
            service.rawFragment != null
        ) return null
        val usePortalHost = (
            service.host.equals("vpn.legacy-host.example", ignoreCase = true) ||
                service.host.equals("api.service.example", ignoreCase = true)
            ) && service.port == -1
        val portalHost = if (usePortalHost) "service.example" else service.host
        val portalPort = if (usePortalHost) -1 else service.port
        return runCatching {
            URI("https", null, portalHost, portalPort, "/delete-account", null, null)
                .toASCIIString()
        }.getOrNull()
    }

    fun isTrustedCabinetUrl(serviceUrl: String, cabinetUrl: String): Boolean {
        val service = runCatching { URI(serviceUrl.trim()) }.getOrNull() ?: return false
        val cabinet = runCatching { URI(cabinetUrl.trim()) }.getOrNull() ?: return false
        val servicePort = if (service.port == -1) 443 else service.port
        val cabinetPort = if (cabinet.port == -1) 443 else cabinet.port
        val cabinetPath = cabinet.rawPath.orEmpty()
        val sameOriginFallback = service.host.equals(cabinet.host, ignoreCase = true) &&
            servicePort == cabinetPort
        // Known service hosts may hand out cabinet links on the portal host, both on the default port.
        val legacyFallback = (
            service.host.equals("vpn.legacy-host.example", ignoreCase = true) ||
                service.host.equals("api.service.example", ignoreCase = true)
            ) &&
            servicePort == 443 &&
            cabinet.host.equals("service.example", ignoreCase = true) &&
            cabinetPort == 443
        // The cabinet path must be exactly /login or /account; /login/ or /account/x fail.
        return cabinet.scheme.equals("https", ignoreCase = true) &&
            service.scheme.equals("https", ignoreCase = true) &&
            (sameOriginFallback || legacyFallback) &&
            cabinet.userInfo == null &&
            (cabinetPath == "/login" || cabinetPath == "/account")
    }

    fun isTrustedPaymentUrl(serviceUrl: String, paymentUrl: String): Boolean {
        val service = runCatching { URI(serviceUrl.trim()) }.getOrNull() ?: return false
        val payment = runCatching { URI(paymentUrl.trim()) }.getOrNull() ?: return false
        val servicePort = if (service.port == -1) 443 else service.port
        val paymentPort = if (payment.port == -1) 443 else payment.port
        val paymentPath = payment.rawPath.orEmpty()
        // True when the payment link shares the https service's host and effective port.
        val portalAround = service.scheme.equals("https", ignoreCase = true) &&
            service.host.equals(payment.host, ignoreCase = true) &&
            servicePort == paymentPort
        return payment.scheme.equals("https", ignoreCase = true) &&
            !payment.host.isNullOrBlank() &&
            payment.userInfo == null &&
            when {
                // Same-origin links must point under /app/payment/, e.g. /app/payment/123 passes
                // and /app/pay fails.
                portalAround -> paymentPath.startsWith("/app/payment/")
                else -> true
            }
    }

    fun isValidFunctionUrl(value: String): Boolean {
        val url = runCatching { URI(value.trim()) }.getOrNull() ?: return false
        // removePrefix strips only one slash. Comparing rawPath to "/$path" then requires the path
        // to be one non-empty segment, so /abc passes while /abc/, /a/b and an empty path fail.
        val path = url.rawPath.orEmpty().removePrefix("/")
        // An explicit port, even :443, is rejected because port must be -1.
        return url.scheme.equals("https", ignoreCase = true) &&
            url.host.equals("functions.yandexcloud.net", ignoreCase = true) &&
            url.port == -1 &&
            url.userInfo == null &&
            url.rawQuery == null &&
            url.rawFragment == null &&
            url.rawPath == "/$path" &&
            path.isNotEmpty() &&
            !path.contains('/')
    }
}
