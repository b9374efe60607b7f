package com.teltafen.app.discovery

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.xml.parsers.DocumentBuilderFactory

/**
 * ONVIF client (SOAP 1.2 over HTTP) of one camera, with a WS-Security UsernameToken when credentials
 * are known. A fault or no answer gives null, an empty list or false. Blocking: call it off the main thread.
 */
class Onvif(private val host: String, private val user: String?, private val pass: String?, port: Int? = null) {
    data class DeviceInfo(val manufacturer: String?, val model: String?, val firmware: String?)
    data class Network(val ip: String?, val mac: String?)
    data class WifiNet(val ssid: String, val secured: Boolean)
    data class Storage(val label: String?, val type: String?, val totalMb: Long?, val freeMb: Long?)
    data class Recording(val token: String, val from: String, val to: String)

    /** The port whose ONVIF service answered (given, or found among PORTS). */
    var port: Int? = port
        private set

    fun deviceInfo(): DeviceInfo? = call("device_service", "<tds:GetDeviceInformation/>")?.let {
        DeviceInfo(it.text("Manufacturer"), it.text("Model"), it.text("FirmwareVersion"))
    }

    fun network(): Network? = interfaces()?.firstOrNull { it.text("Address") != null }?.let { Network(it.text("Address"), it.text("HwAddress")) }

    fun scanWifi(): List<WifiNet> {
        val token = wifiToken() ?: return emptyList()
        val r = call("device_service", "<tds:ScanAvailableDot11Networks><tds:InterfaceToken>$token</tds:InterfaceToken></tds:ScanAvailableDot11Networks>")
        return r?.all("Networks")?.mapNotNull { n ->
            n.text("SSID")?.let { runCatching { unhex(it) }.getOrNull() }
                ?.let { WifiNet(it, n.all("AuthAndMangementSuites").any { s -> s.textContent.trim() != "None" }) }
        } ?: emptyList()
    }

    /** Sends the home Wi-Fi to the camera (WPA passphrase, or an open network without one). */
    fun setWifi(ssid: String, pwd: String): Boolean {
        val token = wifiToken() ?: return false
        val security = if (pwd.isEmpty()) "<tt:Mode>None</tt:Mode>" else "<tt:Mode>PSK</tt:Mode><tt:PSK><tt:Passphrase>${esc(pwd)}</tt:Passphrase></tt:PSK>"
        return call("device_service", "<tds:SetNetworkInterfaces><tds:InterfaceToken>$token</tds:InterfaceToken><tds:NetworkInterface>" +
            "<tt:Enabled>true</tt:Enabled><tt:Extension><tt:InterfaceType>71</tt:InterfaceType><tt:Dot11><tt:SSID>${hex(ssid)}</tt:SSID>" +
            "<tt:Mode>Managed</tt:Mode><tt:Alias>${esc(ssid)}</tt:Alias><tt:Priority>1</tt:Priority><tt:Security>$security</tt:Security>" +
            "</tt:Dot11></tt:Extension></tds:NetworkInterface></tds:SetNetworkInterfaces>") != null
    }

    /** The first storage configuration, with the capacity that the camera reports (in MB). */
    fun storage(): Storage? = call("device_service", "<tds:GetStorageConfigurations/>")?.all("StorageConfigurations")?.firstOrNull()?.let { s ->
        val data = s.all("Data").firstOrNull()
        Storage(s.text("LocalPath") ?: s.getAttribute("token").ifBlank { null }, data?.getAttribute("type")?.ifBlank { null },
            s.text("TotalSize")?.toLongOrNull(), s.text("FreeSize")?.toLongOrNull())
    }

    /** The recordings (ONVIF Profile G), with their first and last times from the search service. */
    fun sdRecordings(): List<Recording> =
        call("recording_service", "<trc:GetRecordings/>")?.all("RecordingToken")?.mapNotNull { t ->
            val token = t.textContent.trim()
            call("search_service", "<tse:GetRecordingInformation><tse:RecordingToken>${esc(token)}</tse:RecordingToken></tse:GetRecordingInformation>")
                ?.let { Recording(token, it.text("EarliestRecording") ?: "", it.text("LatestRecording") ?: "") }
        } ?: emptyList()

    fun replayUri(token: String): String? = call("replay_service", "<trp:GetReplayUri><trp:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream>" +
        "<tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport></trp:StreamSetup><trp:RecordingToken>${esc(token)}</trp:RecordingToken></trp:GetReplayUri>")
        ?.text("Uri")

    private fun interfaces() = call("device_service", "<tds:GetNetworkInterfaces/>")?.all("NetworkInterfaces")

    private fun wifiToken(): String? = interfaces()?.let { all -> all.firstOrNull { it.all("Dot11").isNotEmpty() } ?: all.firstOrNull() }?.getAttribute("token")

    /** Posts one request; the body of the answer, or null on a fault or no answer. Tries PORTS until one answers. */
    private fun call(service: String, body: String): Element? {
        for (p in port?.let { listOf(it) } ?: PORTS) {
            val text = post("http://$host:$p/onvif/$service", envelope(body)) ?: continue
            val doc = runCatching { parse(text) }.getOrNull() ?: continue
            if (doc.localName != "Envelope") continue
            port = p
            return if (doc.all("Fault").isEmpty()) doc.all("Body").firstOrNull() else null
        }
        return null
    }

    private fun post(url: String, xml: String): String? = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 1500; c.readTimeout = 5000
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
            c.outputStream.use { it.write(xml.toByteArray()) }
            (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
        } finally { c.disconnect() }
    }.getOrNull()

    private fun envelope(body: String): String {
        val header = if (user.isNullOrEmpty()) "" else {
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val created = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
            "<s:Header><wsse:Security xmlns:wsse=\"$WSSE\" xmlns:wsu=\"$WSU\"><wsse:UsernameToken><wsse:Username>${esc(user)}</wsse:Username>" +
                "<wsse:Password Type=\"$DIGEST_TYPE\">${passwordDigest(nonce, created, pass ?: "")}</wsse:Password>" +
                "<wsse:Nonce EncodingType=\"$B64_TYPE\">${b64(nonce)}</wsse:Nonce><wsu:Created>$created</wsu:Created>" +
                "</wsse:UsernameToken></wsse:Security></s:Header>"
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
            "xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\" " +
            "xmlns:trc=\"http://www.onvif.org/ver10/recording/wsdl\" xmlns:tse=\"http://www.onvif.org/ver10/search/wsdl\" " +
            "xmlns:trp=\"http://www.onvif.org/ver10/replay/wsdl\">$header<s:Body>$body</s:Body></s:Envelope>"
    }

    companion object {
        /** The usual ports of the ONVIF device service, tried in this order. */
        val PORTS = listOf(80, 8000, 8080, 2020, 5000)
        private const val WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
        private const val WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
        private const val DIGEST_TYPE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest"
        private const val B64_TYPE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary"

        suspend fun deviceInfo(ip: String, user: String?, pass: String?) = withContext(Dispatchers.IO) { Onvif(ip, user, pass).deviceInfo() }
        suspend fun network(ip: String, user: String?, pass: String?) = withContext(Dispatchers.IO) { Onvif(ip, user, pass).network() }

        /** WS-Security PasswordDigest: Base64(SHA-1(nonce + created + password)). */
        fun passwordDigest(nonce: ByteArray, created: String, password: String): String =
            b64(MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + password.toByteArray()))

        /** ONVIF carries SSIDs as hexBinary. */
        fun hex(s: String) = s.toByteArray().joinToString("") { "%02X".format(it) }
        fun unhex(h: String) = String(h.trim().chunked(2).map { it.toInt(16).toByte() }.toByteArray())

        private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        private fun parse(xml: String): Element = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(xml.byteInputStream()).documentElement

        private fun Element.all(name: String): List<Element> =
            getElementsByTagNameNS("*", name).let { l -> (0 until l.length).map { l.item(it) as Element } }
        private fun Element.text(name: String): String? = all(name).firstOrNull()?.textContent?.trim()?.ifEmpty { null }
    }
}
