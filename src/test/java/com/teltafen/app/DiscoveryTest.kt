package com.teltafen.app

import com.teltafen.app.discovery.Found
import com.teltafen.app.discovery.LanScanner.classify
import com.teltafen.app.discovery.RtspResolver
import com.teltafen.app.discovery.WifiTools
import com.teltafen.stubs.CameraStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private val cams = mutableListOf<CameraStub>()
    private fun cam(c: CameraStub) = c.also { cams += it }
    @After fun stop() = cams.forEach { it.close() }

    private fun resolve(brand: String?, user: String? = null, pass: String? = null, ip: String = "127.0.1.40") =
        RtspResolver.resolve(Found(ip, brand), user, pass) {}

    @Test
    fun scanClassifiesByPortsBannerAndMac() {
        assertNull(classify("h", emptySet(), null, null, null, null))
        assertEquals(Found("h"), classify("h", setOf(554), null, "GoAhead-Webs", null, null))
        assertEquals(Found("h", "Reolink", onvifPort = 80), classify("h", setOf(80, 554), null, "nginx Reolink", null, 80))
        // The MAC prefix wins over the banner.
        assertEquals("Hikvision", classify("h", setOf(80), "44-19-b6-01-02-03", "reolink", null, null)?.brand)
        assertEquals(Found("h", proprietary = true, needsRtspEnable = true), classify("h", setOf(8800), null, null, null, null))
        assertEquals(Found("h", proprietary = true), classify("h", setOf(554, 8800), null, null, null, null))
    }

    @Test
    fun resolverUsesDigestOrBasicAndGoesOnAfter404() {
        cam(CameraStub("127.0.1.40", "Hikvision", "X", pass = "pw", paths = listOf("/Streaming/Channels/1", "/Streaming/Channels/102")))
        val r = resolve("Hikvision", "admin", "pw")
        assertEquals(listOf(true, "/Streaming/Channels/1", "/Streaming/Channels/102", false), listOf(r.ok, r.path, r.subPath, r.defaultPassword))
        cam(CameraStub("127.0.1.41", "Axis", "X", user = "root", pass = "pw", basicAuth = true, paths = listOf("/axis-media/media.amp")))
        assertEquals("/axis-media/media.amp", resolve("Axis", "root", "pw", "127.0.1.41").path)
    }

    @Test
    fun resolverNeedsPasswordOrTakesTheFactoryOne() {
        cam(CameraStub("127.0.1.40", "Reolink", "X", pass = "admin", paths = listOf("/h264Preview_01_main")))
        val factory = resolve("Reolink")
        assertEquals(listOf(true, "admin", "admin", true), listOf(factory.ok, factory.user, factory.pass, factory.defaultPassword))
        val wrong = resolve("Reolink", "admin", "nope")
        assertTrue(wrong.needsPassword); assertFalse(wrong.ok)
    }

    @Test
    fun cameraHotspots() {
        assertTrue(WifiTools.Ap("IPC-4F2A").isCameraAp())
        assertTrue(WifiTools.Ap("WiFiCamera-01").isCameraAp())
        assertFalse(WifiTools.Ap("Maison").isCameraAp())
    }
}
