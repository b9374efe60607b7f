package com.teltafen.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.teltafen.app.data.Api
import com.teltafen.stubs.ServiceStub
import org.junit.After
import org.junit.Rule
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Runs MainActivity against the service stand-in, as a user would. */
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    val svc = ServiceStub("Amélie").also { Api.baseUrl = it.url }
    private val closing = mutableListOf<AutoCloseable>(svc)

    fun <T : AutoCloseable> closeLater(c: T) = c.also { closing += it }

    @After fun stop() = closing.forEach { it.close() }

    lateinit var scenario: ActivityScenario<MainActivity>

    fun start() { scenario = ActivityScenario.launch(MainActivity::class.java); waitText("Bonjour", true) }

    fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }

    fun waitText(text: String, substring: Boolean = false, ms: Long = 10_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitToast(text: String) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == text }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction = compose.onNodeWithText(text, substring)

    fun click(text: String, substring: Boolean = false) { waitText(text, substring); node(text, substring).performScrollTo().performClick() }
}
