package com.teltafen.app.discovery

import android.content.Context
import android.net.wifi.WifiManager

object WifiTools {
    /** A Wi-Fi network the phone sees. */
    data class Ap(val ssid: String) {
        /** A new camera's own hotspot, named « IPC… » or « WiFiCamera ». */
        fun isCameraAp(): Boolean = ssid.startsWith("IPC", ignoreCase = true) || ssid.contains("WiFiCamera", ignoreCase = true)
    }

    /** The phone's last Wi-Fi scan results (none without the permission). */
    fun nearby(ctx: Context): List<Ap> = runCatching {
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wm.scanResults.mapNotNull { r -> r.SSID?.takeIf { it.isNotBlank() }?.let { Ap(it) } }.distinct()
    }.getOrDefault(emptyList())
}
