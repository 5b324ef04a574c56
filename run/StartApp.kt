// Starts the app here as a phone would, with Robolectric as Android's host: the control-API stub
// comes up on this machine, its address is the service URL the user enters, MainActivity runs its
// own onCreate and onStart (which register the device), and the screen's texts are printed and
// drawn to target/screenshot.png. Run it with the command in README.md.
package com.VeldaVan.cpstunnel

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @Test
    fun start() = AppHarness().use { app ->
        app.launch()
        app.settle { app.activity.settings.token.isNotBlank() }
        app.texts().forEach(::println)
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}
