package com.VeldaVan.cpstunnel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.VeldaVan.cpstunnel.ui.theme.BrandCyan

// Shared composable text slots for the buttons and text fields of AccountDevicesSection.
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsAccountDevicesSectionKt {
    /**
     * Each label is built once and kept for the whole process, so callers get the same instance on
     * every recomposition. The int key must stay unique within this object.
     */
    private val `lambda$820888399` = composableLambdaInstance(820888399, false, @Composable { _: RowScope ->
        Text(
            text = "Обновить",
            color = BrandCyan,
        )
    }) as Function3<RowScope, Composer, Int, Unit>

    private val `_lambda$_282014689` = composableLambdaInstance(-282014689, false, @Composable { _: RowScope ->
        Text(text = "Переименовать")
    }) as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$314669910` = composableLambdaInstance(314669910, false, @Composable { _: RowScope ->
        Text(text = "Отвязать")
    }) as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$148153142` = composableLambdaInstance(148153142, false, @Composable { _: RowScope ->
        Text(text = "Сохранить")
    }) as Function3<RowScope, Composer, Int, Unit>

    private val `_lambda$_724257420` = composableLambdaInstance(-724257420, false, @Composable { _: RowScope ->
        Text(text = "Отмена")
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * These two take no RowScope receiver, unlike the button texts, so they fit text-field label
     * slots rather than button content.
     */
    private val `_lambda$_482638193` = composableLambdaInstance(-482638193, false, @Composable {
        Text(text = "Название устройства")
    }) as Function2<Composer, Int, Unit>

    private val `lambda$1869709652` = composableLambdaInstance(1869709652, false, @Composable {
        Text(text = "Название")
    }) as Function2<Composer, Int, Unit>

    /**
     * This repeats the earlier text under its own key, so editing one label leaves the other
     * unchanged.
     */
    private val `lambda$1826911213` = composableLambdaInstance(1826911213, false, @Composable { _: RowScope ->
        Text(text = "Отвязать")
    }) as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$958983851` = composableLambdaInstance(958983851, false, @Composable { _: RowScope ->
        Text(text = "Отмена")
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Callers reach the lambdas only through these getters, so a renamed getter must be renamed at
     * every call site.
     */
    fun `getLambda$_282014689$app_release`(): Function3<RowScope, Composer, Int, Unit> = `_lambda$_282014689`

    fun `getLambda$_482638193$app_release`(): Function2<Composer, Int, Unit> = `_lambda$_482638193`

    fun `getLambda$_724257420$app_release`(): Function3<RowScope, Composer, Int, Unit> = `_lambda$_724257420`

    fun `getLambda$148153142$app_release`(): Function3<RowScope, Composer, Int, Unit> = `lambda$148153142`

    fun `getLambda$1826911213$app_release`(): Function3<RowScope, Composer, Int, Unit> = `lambda$1826911213`

    fun `getLambda$1869709652$app_release`(): Function2<Composer, Int, Unit> = `lambda$1869709652`

    fun `getLambda$314669910$app_release`(): Function3<RowScope, Composer, Int, Unit> = `lambda$314669910`

    fun `getLambda$820888399$app_release`(): Function3<RowScope, Composer, Int, Unit> = `lambda$820888399`

    fun `getLambda$958983851$app_release`(): Function3<RowScope, Composer, Int, Unit> = `lambda$958983851`
}
