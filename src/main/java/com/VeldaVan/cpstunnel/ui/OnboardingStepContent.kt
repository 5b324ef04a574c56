/*
 * One onboarding screen: its step, title, body text and button label.
 */
package com.VeldaVan.cpstunnel.ui

data class OnboardingStepContent(
    val step: OnboardingStep,
    val title: String,
    val body: String,
    val primaryAction: String
)
