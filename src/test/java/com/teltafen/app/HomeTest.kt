package com.teltafen.app

import com.teltafen.app.data.Api
import com.teltafen.app.data.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTestBase() {
    @Test
    fun unpaidUserWithNoCamera() {
        svc.latestVersion = "1.1"
        start()
        node("Bonjour Amélie").assertExists()
        node("Abonnement expiré").assertExists()
        waitText("Alertes WhatsApp")
        waitText("Mise à jour disponible : version 1.1")
        node("Aucune caméra pour l'instant").assertExists()
        node("➕ Ajouter ma caméra à voix haute").assertExists()
        node("Cloud + IA").assertDoesNotExist()
    }

    @Test
    fun paidUserWithCameras() {
        svc.paid()
        svc.user["power_state"] = "cut"
        svc.user["wa_verified"] = true
        svc.add(mapOf("name" to "Entrée", "brand" to "Hikvision", "mode" to "direct", "lan_ip" to "127.0.1.99", "rtsp_port" to 554))
        svc.add(mapOf("name" to "Garage", "brand" to "V380", "mode" to "v380", "v380" to "7788"))["cloud_record"] = 1
        start()
        listOf("Abonnement actif", "Cloud + IA", "Coupure de courant", "Hikvision · accès direct · injoignable",
            "V380 · V380 direct · injoignable", "Cloud", "➕ Ajouter une caméra à voix haute").forEach { waitText(it) }
        node("Alertes WhatsApp").assertDoesNotExist()
        node("Mise à jour disponible", true).assertDoesNotExist()
        node("Aucune caméra pour l'instant").assertDoesNotExist()
    }

    @Test
    fun serviceRefusalsCarryTheirText() {
        val e = assertThrows(ApiException::class.java) { Api.addShare(1, 24, "x") }
        assertEquals("Caméra introuvable.", e.message)
        val id = svc.add(mapOf("name" to "Entrée", "mode" to "direct"))["id"] as Int
        assertEquals("Abonnement requis pour partager.", assertThrows(ApiException::class.java) { Api.addShare(id, 24, "x") }.message)
        assertEquals("Abonnement Cloud requis.", assertThrows(ApiException::class.java) { Api.bridge("/ai", mapOf("cam" to "Entrée")) }.message)
        assertEquals("Abonnement Cloud requis.", assertThrows(ApiException::class.java) { Api.setConnection(id, id * 10, mapOf("ai_fire" to true)) }.message)
    }
}
