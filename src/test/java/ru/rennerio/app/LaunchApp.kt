/*
 * The start command's launcher: does the host's part (Robolectric in place of a device), points the
 * first-start provider at a model server on this machine (the stubs/ server by default), starts
 * MainActivity and saves the first screen to target/start-screen.png.
 * Run: mvn -B test -Dtest=LaunchApp [-Drennerio.server=http://127.0.0.1:11435/v1]
 */
package ru.rennerio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class LaunchApp {
    @Test fun start() {
        val server = System.getProperty("rennerio.server") ?: "http://127.0.0.1:11435/v1"
        TestApp.reset(listOf(Provider(name = "Local", kind = ProviderKind.OPENAI, baseURL = server)))
        TestApp.launch().onActivity { activity ->
            TestApp.waitUntil { AppStore.state.value.modelsLoading.isEmpty() }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File(System.getProperty("rennerio.target") ?: "target", "start-screen.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved ${out.absolutePath}")
        }
    }
}
