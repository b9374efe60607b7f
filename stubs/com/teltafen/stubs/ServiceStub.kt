// Stand-in for the TeltaFen service (the cloud), run in-process by the tests and the start launcher:
// a small HTTP server on 127.0.0.1 that keeps the user and the cameras in memory. Billing stays in
// force: the user starts unpaid, and only a test's own call to paid() changes that.
package com.teltafen.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors

class ServiceStub(name: String, port: Int = 0) : AutoCloseable {
    private class Refused(val code: Int, msg: String) : Exception(msg)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var nextId = 1
    val user = mutableMapOf<String, Any?>("name" to name, "app_active" to false, "cloud_active" to false, "power_state" to "on", "wa_verified" to false)
    val cameras = mutableListOf<MutableMap<String, Any?>>()
    val shares = mutableMapOf<String, Long>()
    var latestVersion = "1.0"
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun paid() { user["app_active"] = true; user["cloud_active"] = true }

    fun add(cam: Map<String, Any?>): MutableMap<String, Any?> = synchronized(this) {
        if ((cam["name"] as? String).isNullOrBlank()) throw Refused(400, "Donnez un nom à la caméra.")
        val id = nextId++
        val c = (cam - "id").toMutableMap()
        c += mapOf("id" to id, "reachable" to 0, "cloud_record" to 0, "ai_person" to 0, "ai_fire" to 0, "ai_faces" to 0,
            "connections" to if (c["mode"] == "direct") listOf(mapOf("id" to id * 10, "provider" to "rtsp")) else emptyList())
        cameras += c
        c
    }

    private fun handle(ex: HttpExchange) {
        val (code, out) = try {
            val text = ex.requestBody.readBytes().decodeToString()
            @Suppress("UNCHECKED_CAST")
            val body = if (text.isBlank()) emptyMap() else gson.fromJson(text, Map::class.java) as Map<String, Any?>
            route(ex.requestMethod, ex.requestURI.path.trim('/').split('/'), body)
        } catch (e: Refused) { e.code to mapOf("error" to e.message) }
        val bytes = gson.toJson(out).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(m: String, p: List<String>, b: Map<String, Any?>): Pair<Int, Any?> = when {
        m == "GET" && p == listOf("me") -> 200 to user
        m == "GET" && p == listOf("app", "version") -> 200 to mapOf("version" to latestVersion)
        m == "GET" && p == listOf("cameras") -> 200 to synchronized(this) { cameras.toList() }.onEach { it["reachable"] = reachable(it) }
        m == "POST" && p == listOf("cameras") -> 200 to add(b)
        p[0] == "cameras" && p.size > 1 -> synchronized(this) { camera(m, find { it["id"] == p[1].toIntOrNull() }, p.drop(2), b) }
        m == "POST" && p[0] == "bridge" -> synchronized(this) { bridge(p.drop(1).joinToString("/"), b) }
        m == "GET" && p.size == 3 && p[0] == "v380" && p[2] == "stream" ->
            200 to mapOf("streamUrl" to "/v380/${p[1]}/live.flv", "absoluteStreamUrl" to "")
        else -> throw Refused(404, "Adresse inconnue du service.")
    }

    private fun find(test: (Map<String, Any?>) -> Boolean) = cameras.firstOrNull(test) ?: throw Refused(404, "Caméra introuvable.")

    private fun camera(m: String, c: MutableMap<String, Any?>, rest: List<String>, b: Map<String, Any?>): Pair<Int, Any?> = when {
        m == "GET" && rest == listOf("live") -> 200 to mapOf("url" to live(c))
        m == "PUT" && rest.isEmpty() -> { apply(c, b); 200 to c }
        m == "DELETE" && rest.isEmpty() -> { cameras.remove(c); 200 to mapOf("ok" to true) }
        m == "POST" && rest == listOf("shares") -> {
            if (user["app_active"] != true) throw Refused(402, "Abonnement requis pour partager.")
            val token = UUID.randomUUID().toString()
            shares[token] = System.currentTimeMillis() + ((b["hours"] as? Number)?.toLong() ?: 24) * 3_600_000
            200 to mapOf("url" to "$url/s/$token", "expires_at" to shares[token])
        }
        m == "PUT" && rest.size == 2 && rest[0] == "connections" -> {
            cloud()
            @Suppress("UNCHECKED_CAST")
            (c["connections"] as List<Map<String, Any?>>).firstOrNull { (it["id"] as Number).toInt() == rest[1].toIntOrNull() }
                ?: throw Refused(404, "Connexion introuvable.")
            apply(c, b); 200 to c
        }
        else -> throw Refused(404, "Adresse inconnue du service.")
    }

    /** The commands that the home bridge runs for a camera (found by name). */
    private fun bridge(cmd: String, b: Map<String, Any?>): Pair<Int, Any?> {
        cloud()
        val c = find { it["name"] == b["cam"] }
        val flag = when (cmd) {
            "cloudrec" -> "cloud_record"
            "ai" -> mapOf("nuit" to "ai_person", "fire" to "ai_fire", "faces" to "ai_faces")[b["kind"]] ?: throw Refused(400, "Alerte inconnue.")
            else -> throw Refused(404, "Commande inconnue du Pont.")
        }
        c[flag] = if (b["enable"] == "on") 1 else 0
        return 200 to c
    }

    private fun cloud() { if (user["cloud_active"] != true) throw Refused(402, "Abonnement Cloud requis.") }

    private fun apply(c: MutableMap<String, Any?>, changes: Map<String, Any?>) =
        changes.filterKeys { it != "id" }.forEach { (k, v) -> c[k] = if (v is Boolean) (if (v) 1 else 0) else v }

    private fun live(c: Map<String, Any?>): String = when (c["mode"]) {
        "direct" -> c["direct_url"] as? String ?: "rtsp://${c["username"]}:${c["password"]}@${c["lan_ip"]}:554${c["rtsp_path"]}"
        "bridge" -> "$url/relay/${c["id"]}/index.m3u8"
        else -> throw Refused(409, "Cette caméra se regarde par son flux V380.")
    }

    /** A short TCP connect to the camera's RTSP port. */
    private fun reachable(c: Map<String, Any?>): Int = runCatching {
        Socket().use { it.connect(InetSocketAddress(c["lan_ip"] as String, (c["rtsp_port"] as? Number)?.toInt() ?: 554), 300) }
    }.fold({ 1 }, { 0 })

    override fun close() = server.stop(0)
}
