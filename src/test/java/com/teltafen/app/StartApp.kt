package com.teltafen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.teltafen.stubs.CameraStub
import com.teltafen.stubs.ServiceStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Properties

/**
 * Starts the app (README, "Start"): the service stand-in on 127.0.0.1:8080 with the user of
 * stubs/seed.properties, two stand-in cameras on 127.0.1.20-21, the phone's Wi-Fi on 127.0.1.10;
 * then MainActivity, whose Home texts are printed and drawn to target/screens/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val seed = Properties().apply { File("stubs/seed.properties").reader().use { load(it) } }
        ServiceStub(seed.getProperty("name"), 8080).use {
            CameraStub("127.0.1.20", "Hikvision", "DS-2CD1043", pass = "admin123", paths = listOf("/Streaming/Channels/101", "/Streaming/Channels/102")).use {
                CameraStub("127.0.1.21", "V380", "Q6", rtsp = false, onvifPort = null, proprietary = true, http = false).use {
                    phone("127.0.1.10", "IPC-4F2A")
                    ActivityScenario.launch(MainActivity::class.java).onActivity { a ->
                        compose.waitUntil(10_000) { compose.onAllNodesWithText("Bonjour", true).fetchSemanticsNodes().isNotEmpty() }
                        fun texts(n: SemanticsNode): List<String> =
                            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
                        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("HOME | $it") }
                        val root = a.window.decorView
                        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
                        File("target/screens/home.png").apply { parentFile!!.mkdirs() }.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("HOME | screenshot: target/screens/home.png")
                    }
                }
            }
        }
    }
}
