package com.teltafen.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTest : AppTestBase() {
    private fun direct() = svc.add(mapOf("name" to "Entrée", "brand" to "Hikvision", "mode" to "direct", "lan_ip" to "127.0.1.30",
        "username" to "admin", "password" to "pw", "rtsp_path" to "/Streaming/Channels/101"))
    private fun bridged() = svc.add(mapOf("name" to "Salon", "mode" to "bridge", "lan_ip" to "127.0.1.31"))
    private fun v380() = svc.add(mapOf("name" to "Garage", "mode" to "v380", "v380" to "7788"))

    private fun open(name: String) { start(); click(name) }

    private fun switch(i: Int) = compose.onAllNodes(isToggleable())[i].performScrollTo()

    @Test
    fun liveViewPlaysTheServiceUrl() {
        direct(); bridged(); v380()
        open("Entrée")
        assertEquals("rtsp://admin:pw@127.0.1.30:554/Streaming/Channels/101", playing())
        back()
        click("Salon")
        assertEquals("${svc.url}/relay/2/index.m3u8", playing())
        back()
        click("Garage")
        assertEquals("${svc.url}/v380/7788/live.flv", playing())
    }

    @Test
    fun liveViewShowsTheServiceError() {
        direct()
        start()
        svc.cameras.clear()
        click("Entrée")
        waitText("Caméra introuvable.")
    }

    @Test
    fun controlsNeedCloud() {
        direct()
        open("Entrée")
        waitText("Ces options demandent un abonnement Cloud.")
        (0 until 4).forEach { switch(it).assertIsNotEnabled() }
    }

    @Test
    fun controlsChangeTheCameraAtTheService() {
        svc.paid()
        val d = direct(); val b = bridged(); v380()
        open("Salon")
        switch(2).performClick()
        compose.waitUntil(5000) { b["ai_fire"] == 1 }
        back()
        click("Entrée")
        switch(0).performClick()
        switch(3).performClick()
        compose.waitUntil(5000) { d["cloud_record"] == 1 && d["ai_faces"] == 1 }
        back()
        waitText("Feu"); waitText("Visages"); waitText("Cloud")
        click("Garage")
        switch(1).performClick()
        waitToast("Indisponible en accès P2P")
    }

    @Test
    fun shareNeedsASubscription() {
        direct()
        open("Entrée")
        click("Partager l'accès à cette caméra")
        waitToast("Abonnement requis pour partager.")
        svc.paid()
        click("Partager l'accès à cette caméra")
        waitToast("Lien valable 24 h copié.")
        waitText("${svc.url}/s/${svc.shares.keys.single()}")
    }

    @Test
    fun deleteRemovesTheCamera() {
        direct()
        open("Entrée")
        click("Supprimer la caméra")
        waitText("Aucune caméra pour l'instant")
        assertTrue(svc.cameras.isEmpty())
    }
}
