package com.teltafen.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.teltafen.stubs.CameraStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WizardTest : AppTestBase() {
    private val hik = closeLater(CameraStub("127.0.1.20", "Hikvision", "DS-2CD1043", pass = "secret123",
        paths = listOf("/Streaming/Channels/101", "/Streaming/Channels/102")))
    private val v380 = closeLater(CameraStub("127.0.1.21", "V380", "Q6", rtsp = false, onvifPort = null, proprietary = true, http = false))
    private val reolink = closeLater(CameraStub("127.0.1.22", "Reolink", "RLC-510A", paths = listOf("/h264Preview_01_main", "/h264Preview_01_sub")))

    private fun wizard(vararg aps: String) {
        phone("127.0.1.10", *aps)
        start()
        click("➕ Ajouter ma caméra à voix haute")
        ttsReady()
        waitText("Relancer la recherche")
    }

    @Test
    fun wizardGreetsScansAndListsCameras() {
        wizard("IPC-4F2A", "Maison")
        assertEquals("Bienvenue. Assurez-vous que votre téléphone est connecté au même WiFi que vos caméras, puis lancez la recherche.", spoken().last())
        listOf("Recherche terminée — 3 caméra(s)", "Hikvision", "127.0.1.20", "Reolink", "127.0.1.22 · RLC-510A", "Caméra inconnue",
            "127.0.1.21", "à déverrouiller", "Réseau WiFi de caméra détecté", "IPC-4F2A", "Saisir l'adresse manuellement").forEach { waitText(it) }
        compose.onAllNodesWithText("ONVIF").assertCountEquals(2)
        node("Maison").assertDoesNotExist()
    }

    @Test
    fun protectedCameraAsksForItsPasswordThenIsAdded() {
        svc.paid()
        wizard()
        click("Hikvision")
        waitText("Identifiants de la caméra")
        assertEquals(listOf("Caméra Hikvision à l'adresse 127 point 0 point 1 point 20. Je vais essayer de la configurer automatiquement.",
            "Cette caméra demande un mot de passe. Entrez son identifiant et son mot de passe, puis réessayez."), spoken().drop(1))
        node("Identifiant (ex. admin)").performTextInput("admin")
        node("Mot de passe").performTextInput("secret123")
        click("Réessayer")
        waitText("Image trouvée : rtsp://127.0.1.20:554/Streaming/Channels/101")
        listOf("Caméra reconnue", "Marque : Hikvision", "Modèle : DS-2CD1043", "Version : 5.4.1", "Adresse MAC : ${hik.mac}",
            "Adresse réseau : 127.0.1.20").forEach { waitText(it) }
        click("Accès direct")
        click("Ajouter la caméra")
        waitText("Hikvision · accès direct · en ligne")
        assertEquals("Caméra ajoutée.", spoken().last())
        val c = svc.cameras.single()
        assertEquals(listOf("Hikvision", "Hikvision", "DS-2CD1043", "127.0.1.20", "/Streaming/Channels/101", "/Streaming/Channels/102", "admin", "secret123", "direct",
            "rtsp://admin:secret123@127.0.1.20:554/Streaming/Channels/101"),
            listOf("name", "brand", "model", "lan_ip", "rtsp_path", "sub_path", "username", "password", "mode", "direct_url").map { c[it] })
    }

    @Test
    fun factoryPasswordGivesAdviceAndARefusalStays() {
        wizard()
        click("Reolink")
        waitText("Image trouvée : rtsp://127.0.1.22:554/h264Preview_01_main")
        waitText("Conseil sécurité : changez le mot de passe depuis l'appli d'origine de la caméra.")
        node("Reolink").performTextClearance()
        click("Ajouter la caméra")
        waitToast("Donnez un nom à la caméra.")
        node("Ajouter la caméra").assertExists()
        assertTrue(svc.cameras.isEmpty())
    }

    @Test
    fun lockedV380ShowsTheUnlockGuide() {
        wizard()
        click("Caméra inconnue")
        waitText("Caméra V380 à déverrouiller")
        waitText("Ouvrez l'appli V380 Pro, sur la caméra.", true)
        compose.waitUntil(10_000) { spoken().last().startsWith("Cette caméra, de type V380") }
        click("Carte micro-SD")
        waitText("[CONST_PARAM]\nrtsp=1")
    }

    @Test
    fun wrongAddressFails() {
        wizard()
        click("Saisir l'adresse manuellement")
        node("Adresse IP de la caméra").performTextInput("127.0.1.99")
        click("Configurer")
        waitText("La caméra 127.0.1.99 ne répond pas en RTSP (port 554 fermé ou adresse erronée).")
    }
}
