package com.lanrivio.memberapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.startup.InitializationProvider
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.main.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its users run it here (README: `mvn -B test -Dtest=StartApp`): the member
 * server stand-in on this machine, then MyApp and the launcher MainActivity under Robolectric,
 * pointed at that server; the first screen is laid out and written to target/screenshot.png.
 * Not a test (surefire's default run leaves it out).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val memberServer = MemberServerRule()

    @Test
    fun start() {
        println("member server stand-in at ${memberServer.server.baseUrl}")
        // Android starts the manifest's providers (WorkManager's initializer) before the app;
        // Robolectric doesn't
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.lanrivio.memberapp.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // lets the first screen's api calls answer
        val until = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot", "target/screenshot.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot of the first screen: ${file.absolutePath}")
    }
}
