/*
 * Holds the fixed Russian captions for the device list's buttons and text fields as composable
 * lambdas, each created once, so every recomposition gets the same instance. Seven take a RowScope
 * receiver and go into button content; two take none and fill text-field label slots. Each private
 * value is cast to its plain function type, with a Composer and an Int after any receiver, and is
 * reached only through a getter that returns that same type.
 */
package com.VeldaVan.cpstunnel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.VeldaVan.cpstunnel.ui.theme.BrandCyan

// Shared composable text slots for the buttons and text fields of AccountDevicesSection.
@Suppress("UNCHECKED_CAST")
object AccountDevicesSectionTexts {
    /**
     * Each label is built once and kept for the whole process, so callers get the same instance on
     * every recomposition. The int key must stay unique within this object.
     */
    private val refreshText = composableLambdaInstance(820888399, false, @Composable { _: RowScope ->
        Text(
            text = "Обновить",
            color = BrandCyan,
        )
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Unlike refreshText, this label and every one after it set no color, so they take the content
     * color of the button that hosts them.
     */
    private val renameText = composableLambdaInstance(-282014689, false, @Composable { _: RowScope ->
        Text(text = "Переименовать")
    }) as Function3<RowScope, Composer, Int, Unit>

    private val detachText = composableLambdaInstance(314669910, false, @Composable { _: RowScope ->
        Text(text = "Отвязать")
    }) as Function3<RowScope, Composer, Int, Unit>

    private val saveText = composableLambdaInstance(148153142, false, @Composable { _: RowScope ->
        Text(text = "Сохранить")
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Same visible text as cancelDetachText but a separate instance with its own key, so the two
     * cancel captions can change independently.
     */
    private val cancelRenameText = composableLambdaInstance(-724257420, false, @Composable { _: RowScope ->
        Text(text = "Отмена")
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * These two take no RowScope receiver, unlike the button texts, so they fit text-field label
     * slots rather than button content.
     */
    private val deviceNameLabel = composableLambdaInstance(-482638193, false, @Composable {
        // No RowScope receiver here, so this lambda cannot be passed where button content is
        // expected; it fits a text field's label parameter.
        Text(text = "Название устройства")
    }) as Function2<Composer, Int, Unit>

    private val nameLabel = composableLambdaInstance(1869709652, false, @Composable {
        Text(text = "Название")
    }) as Function2<Composer, Int, Unit>

    /**
     * This repeats the earlier text under its own key, so editing one label leaves the other
     * unchanged.
     */
    private val confirmDetachText = composableLambdaInstance(1826911213, false, @Composable { _: RowScope ->
        Text(text = "Отвязать")
    }) as Function3<RowScope, Composer, Int, Unit>

    private val cancelDetachText = composableLambdaInstance(958983851, false, @Composable { _: RowScope ->
        Text(text = "Отмена")
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Callers reach the lambdas only through these getters, so a renamed getter must be renamed at
     * every call site.
     */
    fun getRenameText(): Function3<RowScope, Composer, Int, Unit> = renameText

    fun getDeviceNameLabel(): Function2<Composer, Int, Unit> = deviceNameLabel

    fun getCancelRenameText(): Function3<RowScope, Composer, Int, Unit> = cancelRenameText

    fun getSaveText(): Function3<RowScope, Composer, Int, Unit> = saveText

    fun getConfirmDetachText(): Function3<RowScope, Composer, Int, Unit> = confirmDetachText

    fun getNameLabel(): Function2<Composer, Int, Unit> = nameLabel

    fun getDetachText(): Function3<RowScope, Composer, Int, Unit> = detachText

    fun getRefreshText(): Function3<RowScope, Composer, Int, Unit> = refreshText

    fun getCancelDetachText(): Function3<RowScope, Composer, Int, Unit> = cancelDetachText
}
