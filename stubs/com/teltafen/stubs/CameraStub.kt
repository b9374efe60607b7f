// Stand-in for one IP camera on a loopback address (127.0.x.y), run in-process by the tests and the
// start launcher: RTSP on 554 (OPTIONS/DESCRIBE, Digest or Basic auth), its web page on 80, ONVIF SOAP
// on its ONVIF port (WS-UsernameToken checked) and an optional proprietary port (8800). Its answers
// come from its own state, set by the constructor and changed by the calls.
package com.teltafen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.w3c.dom.Element
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.thread

class CameraStub(
    val ip: String,
    val brand: String,
    val model: String,
    val user: String = "admin",
    val pass: String = "",
    val paths: List<String> = listOf("/live/ch00_0", "/live/ch00_1"),
    rtsp: Boolean = true,
    val basicAuth: Boolean = false,
    onvifPort: Int? = 80,
    proprietary: Boolean = false,
    http: Boolean = true,
) : AutoCloseable {
    data class Recording(val token: String, val from: String, val to: String)

    val mac = "02:00:00:00:00:" + ip.substringAfterLast('.').toInt().toString(16).padStart(2, '0')
    var firmware = "5.4.1"
    var wifiSsid = "Box-Voisin"
    var wifiPass = ""
    /** Networks the camera sees: SSID to secured. */
    val networks = mutableMapOf("Maison" to true, "Invités" to false)
    var totalMb: Long? = 32000
    var freeMb: Long? = 12000
    val recordings = mutableListOf(Recording("REC_1", "2026-12-01T08:00:00Z", "2026-12-01T09:30:00Z"))
    private val nonce = java.util.UUID.randomUUID().toString().replace("-", "")
    private val sockets = mutableListOf<ServerSocket>()
    private val servers = mutableListOf<HttpServer>()

    init {
        val addr = InetAddress.getByName(ip)
        if (rtsp) listen(554) { s ->
            val input = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            while (true) {
                val head = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }.toList()
                if (head.isEmpty()) break
                val (method, url) = head[0].split(" ")
                val h = head.drop(1).associate { it.substringBefore(":").lowercase() to it.substringAfter(":").trim() }
                val path = url.substringAfter("$ip:554").ifEmpty { "/" }
                val (status, extra, body) = when {
                    method == "OPTIONS" -> Triple("200 OK", "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", "")
                    !authorized(method, h["authorization"]) -> Triple("401 Unauthorized",
                        if (basicAuth) "WWW-Authenticate: Basic realm=\"$brand\"\r\n" else "WWW-Authenticate: Digest realm=\"$brand\", nonce=\"$nonce\"\r\n", "")
                    path in paths -> Triple("200 OK", "Content-Type: application/sdp\r\n",
                        "v=0\r\no=- 0 0 IN IP4 $ip\r\ns=$model\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:$url/track1\r\n")
                    else -> Triple("404 Not Found", "", "")
                }
                s.getOutputStream().write(("RTSP/1.0 $status\r\nCSeq: ${h["cseq"]}\r\n$extra" +
                    "Content-Length: ${body.length}\r\n\r\n$body").toByteArray(Charsets.ISO_8859_1))
            }
        }
        if (proprietary) listen(8800) { }
        if (http) http(addr, 80).createContext("/") { ex ->
            ex.responseHeaders.add("Server", "$brand-webs")
            reply(ex, 200, "<html><head><title>$brand $model</title></head><body>Connexion</body></html>", "text/html")
        }
        if (onvifPort != null) (servers.firstOrNull { it.address.port == onvifPort } ?: http(addr, onvifPort)).createContext("/onvif/") { ex ->
            val (code, xml) = runCatching { onvif(ex.requestBody.readBytes().decodeToString()) }.getOrElse { 400 to fault("ter:InvalidArgVal", it.message) }
            reply(ex, code, xml, "application/soap+xml")
        }
    }

    private fun listen(port: Int, serve: (java.net.Socket) -> Unit) {
        val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(ip, port)) }.also { sockets += it }
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { s.use { runCatching { serve(it) } } }
            }
        }
    }

    private fun http(addr: InetAddress, port: Int) =
        HttpServer.create(InetSocketAddress(addr, port), 0).also { servers += it; it.start() }

    private fun reply(ex: HttpExchange, code: Int, text: String, type: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun authorized(method: String, auth: String?): Boolean {
        if (auth == null) return false
        if (basicAuth) return auth == "Basic " + Base64.getEncoder().encodeToString("$user:$pass".toByteArray())
        val f = Regex("(\\w+)=\"([^\"]*)\"").findAll(auth).associate { it.groupValues[1] to it.groupValues[2] }
        val expected = md5("${md5("$user:${f["realm"]}:$pass")}:$nonce:${md5("$method:${f["uri"]}")}")
        return auth.startsWith("Digest") && f["username"] == user && f["nonce"] == nonce && f["response"] == expected
    }

    // ---- ONVIF ----

    private fun hex(s: String) = s.toByteArray().joinToString("") { "%02X".format(it) }

    private fun fault(code: String, text: String?) = envelope("<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>$code</s:Value>" +
        "</s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"fr\">$text</s:Text></s:Reason></s:Fault>")

    private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
        "xmlns:tt=\"http://www.onvif.org/ver10/schema\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trc=\"http://www.onvif.org/ver10/recording/wsdl\" " +
        "xmlns:tse=\"http://www.onvif.org/ver10/search/wsdl\" xmlns:trp=\"http://www.onvif.org/ver10/replay/wsdl\" " +
        "xmlns:ter=\"http://www.onvif.org/ver10/error\"><s:Body>$body</s:Body></s:Envelope>"

    private fun Element.all(name: String): List<Element> =
        getElementsByTagNameNS("*", name).let { l -> (0 until l.length).map { l.item(it) as Element } }
    private fun Element.text(name: String) = all(name).firstOrNull()?.textContent?.trim()

    /** A UsernameToken whose digest is Base64(SHA-1(nonce + created + password)) for this camera's account. */
    private fun tokenValid(doc: Element): Boolean {
        val nonce = Base64.getDecoder().decode(doc.text("Nonce") ?: return false)
        val created = doc.text("Created") ?: return false
        val digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + pass.toByteArray()))
        return doc.text("Username") == user && doc.text("Password") == digest
    }

    @Synchronized
    private fun onvif(request: String): Pair<Int, String> {
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(request.byteInputStream()).documentElement
        val op = doc.all("Body").first().getElementsByTagNameNS("*", "*").item(0) as Element
        if (op.localName != "GetSystemDateAndTime" && pass.isNotEmpty() && !tokenValid(doc))
            return 400 to fault("ter:NotAuthorized", "Identifiants refusés")
        val body = when (op.localName) {
            "GetSystemDateAndTime" -> "<tds:GetSystemDateAndTimeResponse/>"
            "GetDeviceInformation" -> "<tds:GetDeviceInformationResponse><tds:Manufacturer>$brand</tds:Manufacturer><tds:Model>$model</tds:Model>" +
                "<tds:FirmwareVersion>$firmware</tds:FirmwareVersion><tds:SerialNumber>${mac.replace(":", "")}</tds:SerialNumber><tds:HardwareId>1</tds:HardwareId></tds:GetDeviceInformationResponse>"
            "GetNetworkInterfaces" -> "<tds:GetNetworkInterfacesResponse><tds:NetworkInterfaces token=\"wlan0\"><tt:Enabled>true</tt:Enabled>" +
                "<tt:Info><tt:Name>wlan0</tt:Name><tt:HwAddress>$mac</tt:HwAddress></tt:Info><tt:IPv4><tt:Enabled>true</tt:Enabled><tt:Config>" +
                "<tt:Manual><tt:Address>$ip</tt:Address><tt:PrefixLength>24</tt:PrefixLength></tt:Manual><tt:DHCP>false</tt:DHCP></tt:Config></tt:IPv4>" +
                "<tt:Extension><tt:InterfaceType>71</tt:InterfaceType><tt:Dot11><tt:SSID>${hex(wifiSsid)}</tt:SSID><tt:Mode>Managed</tt:Mode>" +
                "</tt:Dot11></tt:Extension></tds:NetworkInterfaces></tds:GetNetworkInterfacesResponse>"
            "ScanAvailableDot11Networks" -> "<tds:ScanAvailableDot11NetworksResponse>" + networks.entries.joinToString("") { (s, secured) ->
                "<tds:Networks><tt:SSID>${hex(s)}</tt:SSID><tt:AuthAndMangementSuites>${if (secured) "PSK" else "None"}</tt:AuthAndMangementSuites></tds:Networks>"
            } + "</tds:ScanAvailableDot11NetworksResponse>"
            "SetNetworkInterfaces" -> {
                if (op.text("InterfaceToken") != "wlan0") return 400 to fault("ter:InvalidNetworkInterface", "Interface inconnue")
                val ssid = op.text("SSID")!!.chunked(2).map { it.toInt(16).toByte() }.toByteArray().decodeToString()
                wifiSsid = ssid; wifiPass = op.text("Passphrase") ?: ""
                "<tds:SetNetworkInterfacesResponse><tds:RebootNeeded>true</tds:RebootNeeded></tds:SetNetworkInterfacesResponse>"
            }
            "GetStorageConfigurations" -> "<tds:GetStorageConfigurationsResponse>" + (if (totalMb == null) "" else
                "<tds:StorageConfigurations token=\"SD1\"><tt:Data type=\"LocalStorage\"><tt:LocalPath>microSD</tt:LocalPath><tt:StorageUri>file:///mnt/sd</tt:StorageUri>" +
                "<tt:Extension><tt:TotalSize>$totalMb</tt:TotalSize><tt:FreeSize>$freeMb</tt:FreeSize></tt:Extension></tt:Data></tds:StorageConfigurations>") +
                "</tds:GetStorageConfigurationsResponse>"
            "GetRecordings" -> "<trc:GetRecordingsResponse>" + recordings.joinToString("") {
                "<trc:RecordingItem><tt:RecordingToken>${it.token}</tt:RecordingToken></trc:RecordingItem>"
            } + "</trc:GetRecordingsResponse>"
            "GetRecordingInformation" -> recordings.firstOrNull { it.token == op.text("RecordingToken") }?.let {
                "<tse:GetRecordingInformationResponse><tse:RecordingInformation><tt:RecordingToken>${it.token}</tt:RecordingToken>" +
                    "<tt:EarliestRecording>${it.from}</tt:EarliestRecording><tt:LatestRecording>${it.to}</tt:LatestRecording>" +
                    "</tse:RecordingInformation></tse:GetRecordingInformationResponse>"
            } ?: return 400 to fault("ter:InvalidArgVal", "Enregistrement inconnu")
            "GetReplayUri" -> recordings.firstOrNull { it.token == op.text("RecordingToken") }?.let {
                "<trp:GetReplayUriResponse><trp:Uri>rtsp://$ip:554/replay/${it.token}</trp:Uri></trp:GetReplayUriResponse>"
            } ?: return 400 to fault("ter:InvalidArgVal", "Enregistrement inconnu")
            else -> return 400 to fault("ter:ActionNotSupported", "Opération non gérée")
        }
        return 200 to envelope(body)
    }

    override fun close() {
        sockets.forEach { it.close() }
        servers.forEach { it.stop(0) }
    }
}
