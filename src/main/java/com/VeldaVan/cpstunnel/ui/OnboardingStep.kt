/*
 * Onboarding stages, declared in the order their content entries use.
 */
package com.VeldaVan.cpstunnel.ui

enum class OnboardingStep {
    CONNECT,
    BYPASS,
    EXCLUSIONS,
    ACCOUNT
}
