package com.teltafen.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import com.teltafen.app.discovery.Onvif
import com.teltafen.stubs.CameraStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnvifTest : AppTestBase() {
    private val cam = closeLater(CameraStub("127.0.1.50", "Dahua", "IPC-HFW", pass = "pw", onvifPort = 8000))

    private fun open(screen: String, pass: String = "pw") {
        phone("127.0.1.10")
        svc.add(mapOf("name" to "Jardin", "mode" to "direct", "lan_ip" to cam.ip, "username" to "admin", "password" to pass))
        start(); click("Jardin"); click(screen)
    }

    @Test
    fun sdCardShowsStorageAndPlaysARecording() {
        cam.recordings += CameraStub.Recording("REC_2", "2026-12-02T10:15:00Z", "2026-12-02T11:00:00Z")
        open("Carte SD")
        listOf("microSD · LocalStorage", "20 Go utilisés sur 32 Go", "Du 2026-12-01 08:00", "au 2026-12-01 09:30", "Du 2026-12-02 10:15").forEach { waitText(it) }
        click("Du 2026-12-02 10:15")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Fermer").fetchSemanticsNodes().isNotEmpty() }
        // The player gets the replay URI with the camera's credentials put in.
        assertEquals("rtsp://admin:pw@127.0.1.50:554/replay/REC_2", playing())
    }

    @Test
    fun sdCardWithoutRecordingsOrAddress() {
        cam.recordings.clear()
        open("Carte SD")
        waitText("Aucun enregistrement trouvé.", true)
        svc.add(mapOf("name" to "Potager", "mode" to "bridge"))
        back(); back()
        click("Potager"); click("Carte SD")
        waitText("Cette caméra n'a pas d'adresse locale connue.")
    }

    @Test
    fun wifiScreenSendsTheHomeNetwork() {
        open("Profil Wi-Fi")
        compose.onNode(hasSetTextAction() and hasText("Maison")).assertExists()
        waitText("Réseaux vus par la caméra")
        click("Invités")
        click("Connecter la caméra à ce WiFi")
        waitText("Réglage envoyé à la caméra. Elle va redémarrer sur le WiFi « Invités »", true)
        assertEquals("Invités", cam.wifiSsid)
    }

    @Test
    fun wifiRefusedShowsTheFallback() {
        open("Profil Wi-Fi", pass = "bad")
        click("Connecter la caméra à ce WiFi")
        waitText("Cette caméra ne gère pas le réglage WiFi à distance. Suivez la méthode ci-dessous.")
    }

    @Test
    fun clientRules() {
        // The camera checks the UsernameToken digest: wrong credentials are a fault, hence null or false.
        assertNull(Onvif(cam.ip, "admin", "bad").deviceInfo())
        assertFalse(Onvif(cam.ip, "admin", "bad").setWifi("x", "y"))
        // No port given: the usual ports are tried in order until one answers.
        val ok = Onvif(cam.ip, "admin", "pw")
        assertEquals("Dahua", ok.deviceInfo()?.manufacturer)
        assertEquals(8000, ok.port)
        // SSIDs travel as hexBinary.
        cam.networks["Café ☕"] = true
        assertEquals(Onvif.WifiNet("Café ☕", true), ok.scanWifi().last())
        assertEquals("436166C3A9", Onvif.hex("Café"))
    }
}
