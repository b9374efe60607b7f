package com.teltafen.app.discovery

import android.content.Context
import android.net.wifi.WifiManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

/** Finds the cameras on the /24 of the phone's Wi-Fi address. */
object LanScanner {
    const val RTSP = 554
    const val HTTP = 80

    @OptIn(ExperimentalCoroutinesApi::class)
    private val pool = Dispatchers.IO.limitedParallelism(64)

    suspend fun scan(ctx: Context, log: (String) -> Unit, onFound: (Found) -> Unit) {
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip = wm.connectionInfo?.ipAddress ?: 0
        if (ip == 0) return log("Pas d'adresse WiFi : connectez le téléphone au WiFi de la maison.")
        // WifiManager gives the IPv4 address with its first byte lowest.
        val prefix = "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}."
        val own = prefix + (ip shr 24 and 0xff)
        val ports = (listOf(RTSP, HTTP) + Onvif.PORTS + CamDB.proprietaryPorts).distinct()
        log("Recherche des caméras sur ${prefix}0/24…")
        coroutineScope {
            (1..254).map { "$prefix$it" }.filter { it != own }.map { host ->
                async(pool) { probe(host, ports)?.let { log("Caméra trouvée : $host"); onFound(it) } }
            }.awaitAll()
        }
        log("Recherche terminée")
    }

    private fun probe(host: String, ports: List<Int>): Found? {
        val open = ports.filter { isOpen(host, it) }.toSet()
        if (open.isEmpty()) return null
        val banner = if (HTTP in open) httpBanner(host) else null
        val onvif = Onvif(host, null, null)
        val info = if (open.any { it in Onvif.PORTS }) onvif.deviceInfo() else null
        return classify(host, open, macOf(host), banner, info, onvif.port)
    }

    /** Makes a Found of a host with open ports: brand by MAC, then by the HTTP banner and the ONVIF identity. */
    fun classify(host: String, open: Set<Int>, mac: String?, banner: String?, info: Onvif.DeviceInfo?, onvifPort: Int?): Found? {
        if (open.isEmpty()) return null
        val brand = CamDB.byMac(mac) ?: CamDB.byText(banner, info?.manufacturer, info?.model)
        val proprietary = open.any { it in CamDB.proprietaryPorts }
        return Found(host, brand?.name ?: info?.manufacturer, info?.model, onvifPort, proprietary && RTSP !in open, proprietary)
    }

    fun isOpen(host: String, port: Int, timeoutMs: Int = 400): Boolean =
        runCatching { Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) } }.isSuccess

    /** The Server header and the page title of the camera's web page. */
    private fun httpBanner(host: String): String? = runCatching {
        val c = URL("http://$host/").openConnection() as HttpURLConnection
        c.connectTimeout = 1000; c.readTimeout = 2000
        try {
            val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText().take(65536) } ?: ""
            val title = Regex("<title>(.*?)</title>", RegexOption.IGNORE_CASE).find(body)?.groupValues?.get(1)
            listOfNotNull(c.getHeaderField("Server"), title).joinToString(" ")
        } finally { c.disconnect() }
    }.getOrNull()

    /** The host's MAC address from the ARP table, when the system shows it. */
    private fun macOf(host: String): String? = runCatching {
        File("/proc/net/arp").readLines().drop(1).map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it.size > 3 && it[0] == host }?.get(3)?.takeIf { it != "00:00:00:00:00:00" }
    }.getOrNull()
}
