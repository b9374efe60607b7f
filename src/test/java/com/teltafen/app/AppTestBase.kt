package com.teltafen.app

import android.content.Context
import android.net.wifi.WifiManager
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.teltafen.app.data.Api
import com.teltafen.stubs.ServiceStub
import java.net.InetAddress
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/** The emulated phone's Wi-Fi: its address and SSID, and the networks that it sees. */
fun phone(ip: String, vararg aps: String) {
    val wm = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(WifiManager::class.java))
    wm.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName(ip)); shadowOf(it).setSSID("Maison") })
    wm.setScanResults(aps.map { ShadowScanResult.newInstance(it, "02:00:00:00:00:01", "[WPA2-PSK]", 2412, -50) })
}

/** Runs MainActivity against the service stand-in, as a user would. */
abstract class AppTestBase {
    /** Effects resume on the main thread, as on a phone: the default unconfined dispatcher would resume them, and
     *  recompose, on the thread that ends their withContext(Dispatchers.IO). Each wait for idle runs the queued ones. */
    private val effects = StandardTestDispatcher()
    @OptIn(ExperimentalTestApi::class) @get:Rule val compose = createEmptyComposeRule(effects)
    private val pump = object : IdlingResource {
        override fun getName() = "effects"
        override fun isIdleNow() = true.also { Snapshot.sendApplyNotifications(); effects.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }.also { IdlingRegistry.getInstance().register(it) }
    val svc = ServiceStub("Amélie").also { Api.baseUrl = it.url }
    private val closing = mutableListOf(svc, AutoCloseable { IdlingRegistry.getInstance().unregister(pump) })

    fun <T : AutoCloseable> closeLater(c: T) = c.also { closing += it }

    /** Lifecycle keeps the first Application in a static for the whole JVM: MainVM gets this test's own. */
    @Before fun ownApplication() = AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

    /** Closes the activity first, then the stand-ins. */
    @After fun stop() = closing.reversed().forEach { it.close() }

    lateinit var scenario: ActivityScenario<MainActivity>

    fun start() { scenario = closeLater(ActivityScenario.launch(MainActivity::class.java)); waitText("Bonjour", true) }

    fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    fun waitText(text: String, substring: Boolean = false, ms: Long = 10_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitToast(text: String) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == text }

    /** Robolectric's speech engine never reports ready by itself: the test does, as the engine would. */
    fun ttsReady() = compose.waitForIdle().let { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS) }

    fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /** The URI that the platform's video player was given. */
    fun playing(): String? {
        var uri: String? = null
        compose.waitUntil(10_000) {
            scenario.onActivity { a ->
                fun walk(v: View) { if (v is VideoView) uri = shadowOf(v).videoURIString; if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
                walk(a.window.decorView)
            }
            uri != null
        }
        return uri
    }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction = compose.onNodeWithText(text, substring)

    fun click(text: String, substring: Boolean = false) { waitText(text, substring); node(text, substring).performScrollTo().performClick() }
}
