/*
 * Wraps content in MaterialTheme with a fixed dark color scheme built from the brand palette plus
 * the shared Typography, so composables inside read these colors through
 * MaterialTheme.colorScheme.
 */
package com.VeldaVan.cpstunnel.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Slots not set here keep darkColorScheme defaults; each on* color is the text drawn over its
 * partner, e.g. deep background on cyan primary.
 */
private val BrandColorScheme = darkColorScheme(
    primary = BrandCyan,
    onPrimary = BrandBackgroundDeep,
    primaryContainer = BrandBlueDeep,
    onPrimaryContainer = BrandText,
    secondary = BrandBlue,
    onSecondary = BrandText,
    tertiary = BrandGreen,
    onTertiary = BrandBackgroundDeep,
    background = BrandBackground,
    onBackground = BrandText,
    surface = BrandSurfaceStrong,
    onSurface = BrandText,
    surfaceVariant = BrandSurface,
    onSurfaceVariant = BrandTextSecondary,
    error = BrandRed,
    onError = BrandText,
    outline = BrandBorder
)

/**
 * Always dark: no light scheme or dynamic color is chosen, whatever the system setting.
 */
@Composable
fun CPSTunnelTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = BrandColorScheme,
        typography = Typography,
        content = content
    )
}
