package com.teltafen.app.data

// The service's JSON names are snake_case, so the fields keep them. Gson fills them from the JSON.
data class User(
    val name: String,
    val app_active: Boolean,
    val cloud_active: Boolean,
    val power_state: String?,
    val wa_verified: Boolean,
)

data class Connection(val id: Int, val provider: String)

data class Camera(
    val id: Int,
    val name: String,
    val brand: String?,
    val mode: String,
    val reachable: Int,
    val cloud_record: Int,
    val ai_person: Int,
    val ai_fire: Int,
    val ai_faces: Int,
    val lan_ip: String?,
    val username: String?,
    val password: String?,
    val v380: String?,
    val connections: List<Connection>?,
)

data class V380Stream(val streamUrl: String, val absoluteStreamUrl: String)

/** A refusal from the service, with the text it gave. */
class ApiException(message: String?) : Exception(message)
