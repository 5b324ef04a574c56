/*
 * Supplies the app's Material 3 typography, using the library's default text styles.
 */
package com.VeldaVan.cpstunnel.ui.theme

import androidx.compose.material3.Typography

val Typography = Typography()
