package com.teltafen.app.discovery

import android.util.Base64
import java.io.BufferedReader
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest

/** Finds a camera's RTSP stream: its paths (CamDB) with the typed or the factory credentials. */
object RtspResolver {
    data class Result(
        val ok: Boolean,
        val message: String,
        val path: String? = null,
        val subPath: String? = null,
        val user: String? = null,
        val pass: String? = null,
        /** A factory password opened the stream. */
        val defaultPassword: Boolean = false,
        /** The camera refused every try with 401. */
        val needsPassword: Boolean = false,
    )

    private const val PORT = LanScanner.RTSP

    fun resolve(found: Found, user: String?, pass: String?, onStep: (String) -> Unit): Result {
        val ip = found.ip.trim()
        if (ip.isEmpty()) return Result(false, "Entrez l'adresse IP de la caméra.")
        val b = CamDB.byText(found.brand, found.model)
            ?: CamDB.Brand("générique", mainPaths = CamDB.genericMain, subPaths = CamDB.genericSub)
        onStep("Connexion à $ip…")
        if (!LanScanner.isOpen(ip, PORT, 2000)) return Result(false, "La caméra $ip ne répond pas en RTSP (port $PORT fermé ou adresse erronée).")
        val creds = if (user != null) listOf(user to (pass ?: "")) else b.defaultPasswords.map { b.defaultUser to it }
        var refused = false
        for ((u, p) in creds) {
            for (path in b.mainPaths) {
                onStep("Essai de $path avec l'identifiant « $u »…")
                val code = describe(ip, path, u, p)
                if (code == 200) {
                    val sub = b.subPaths.firstOrNull { describe(ip, it, u, p) == 200 }
                    return Result(true, "Image trouvée : rtsp://$ip:$PORT$path", path, sub, u, p, defaultPassword = user == null)
                }
                // A refused login is refused on every path: go on with the next credentials.
                if (code == 401) { refused = true; break }
            }
        }
        return if (refused) Result(false, "La caméra refuse l'identifiant ou le mot de passe.", needsPassword = true)
        else Result(false, "Aucun flux vidéo trouvé sur $ip.")
    }

    /** RTSP DESCRIBE of a path; on 401, once more with Digest or Basic credentials. Gives the status (0: no answer). */
    private fun describe(ip: String, path: String, user: String?, pass: String?): Int = runCatching {
        Socket().use { s ->
            s.connect(InetSocketAddress(ip, PORT), 2000); s.soTimeout = 4000
            val url = "rtsp://$ip:$PORT$path"
            val input = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            fun send(cseq: Int, auth: String?): Pair<Int, List<String>> {
                val req = "DESCRIBE $url RTSP/1.0\r\nCSeq: $cseq\r\nAccept: application/sdp\r\n" +
                    (auth?.let { "Authorization: $it\r\n" } ?: "") + "\r\n"
                s.getOutputStream().apply { write(req.toByteArray()); flush() }
                return readResponse(input)
            }
            val (code, headers) = send(1, null)
            if (code != 401 || user == null) return code
            send(2, authorization(headers, user, pass ?: "", url)).first
        }
    }.getOrDefault(0)

    private fun readResponse(input: BufferedReader): Pair<Int, List<String>> {
        val code = input.readLine()?.split(" ")?.getOrNull(1)?.toIntOrNull() ?: 0
        val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }.toList()
        val length = headers.firstOrNull { it.startsWith("Content-Length:", true) }?.substringAfter(":")?.trim()?.toInt() ?: 0
        repeat(length) { input.read() }
        return code to headers
    }

    /** The Authorization header for the camera's challenge; Digest is preferred to Basic. */
    private fun authorization(headers: List<String>, user: String, pass: String, uri: String): String {
        val challenges = headers.filter { it.startsWith("WWW-Authenticate:", true) }.map { it.substringAfter(":").trim() }
        val digest = challenges.firstOrNull { it.startsWith("Digest", true) }
            ?: return "Basic " + Base64.encodeToString("$user:$pass".toByteArray(), Base64.NO_WRAP)
        fun param(name: String) = Regex("$name=\"([^\"]*)\"").find(digest)?.groupValues?.get(1) ?: ""
        val realm = param("realm")
        val nonce = param("nonce")
        val response = md5("${md5("$user:$realm:$pass")}:$nonce:${md5("DESCRIBE:$uri")}")
        return "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\""
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
