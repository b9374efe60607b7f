package com.teltafen.app.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection
import java.net.URL

/** Client of the TeltaFen service: JSON over HTTP, blocking (call it off the main thread). */
object Api {
    /** The service's address; it defaults to this machine. */
    @Volatile var baseUrl = "http://127.0.0.1:8080"
    private val gson = Gson()

    fun user(): User = gson.fromJson(call("GET", "/me"), User::class.java)

    fun cameras(): List<Camera> =
        gson.fromJson(call("GET", "/cameras"), object : TypeToken<List<Camera>>() {}.type)

    fun addCamera(cam: Map<String, Any?>): Camera = gson.fromJson(call("POST", "/cameras", cam), Camera::class.java)

    fun updateCamera(id: Int, changes: Map<String, Any?>) { call("PUT", "/cameras/$id", changes) }

    fun deleteCamera(id: Int) { call("DELETE", "/cameras/$id") }

    fun live(id: Int): String = field(call("GET", "/cameras/$id/live"), "url")

    fun addShare(id: Int, hours: Int, label: String): String =
        field(call("POST", "/cameras/$id/shares", mapOf("hours" to hours, "label" to label)), "url")

    fun bridge(path: String, params: Map<String, Any?>) { call("POST", "/bridge$path", params) }

    /** Settings of a direct camera's connection: cloud recording and the alerts. */
    fun setConnection(id: Int, connId: Int, settings: Map<String, Any?>) {
        call("PUT", "/cameras/$id/connections/$connId", settings)
    }

    fun getV380Stream(v380: String?): V380Stream = gson.fromJson(call("GET", "/v380/$v380/stream"), V380Stream::class.java)

    fun absoluteUrl(path: String): String = baseUrl.trimEnd('/') + "/" + path.trimStart('/')

    fun latestVersion(): String = field(call("GET", "/app/version"), "version")

    private fun field(json: String, name: String): String = gson.fromJson(json, JsonObject::class.java)[name].asString

    private fun call(method: String, path: String, body: Any? = null): String {
        val c = URL(absoluteUrl(path)).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 5000
            c.readTimeout = 15000
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                val msg = runCatching { gson.fromJson(text, JsonObject::class.java)["error"].asString }.getOrNull()
                throw ApiException(msg ?: "Erreur du service ($code)")
            }
            return text
        } finally {
            c.disconnect()
        }
    }
}
