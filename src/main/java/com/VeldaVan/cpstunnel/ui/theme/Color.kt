/*
 * Defines the brand palette as top-level Color constants that Theme.kt maps into the Material 3
 * dark scheme; BrandAmber, BrandViolet, BrandBorderBright and BrandBackgroundDeep's siblings not
 * named there are not referenced by that scheme.
 */
package com.VeldaVan.cpstunnel.ui.theme

import androidx.compose.ui.graphics.Color

// Dark cyan/blue glass palette; surface colors are partly translucent.
val BrandBackground     = Color(0xFF0A0D1F)
val BrandBackgroundDeep = Color(0xFF060817)
/**
 * Color(Long) reads 0xAARRGGBB, so the leading byte is alpha; BrandSurfaceStrong and
 * BrandSurfaceSoft likewise carry alpha below FF.
 */
val BrandSurface        = Color(0xEA1A1D36)
val BrandSurfaceStrong  = Color(0xF2111428)
val BrandSurfaceSoft    = Color(0xDF202543)
val BrandCyan           = Color(0xFF53E0CF)
val BrandBlue           = Color(0xFFA18BF5)
val BrandBlueDeep       = Color(0xFF53439B)
val BrandGreen          = Color(0xFF4DE5B6)
val BrandAmber          = Color(0xFFFFB547)
val BrandViolet         = Color(0xFFB193FF)
val BrandRed            = Color(0xFFFF6578)
val BrandText           = Color(0xFFF3F5FF)
val BrandTextSecondary  = Color(0xFFAAB3D5)
val BrandBorder         = Color(0xFF363A61)
val BrandBorderBright   = Color(0xFF70DACE)
