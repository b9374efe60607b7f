package com.teltafen.app.ui

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.teltafen.app.data.Api
import com.teltafen.app.data.ApiException
import com.teltafen.app.data.Camera
import com.teltafen.app.data.User
import com.teltafen.app.discovery.Found
import com.teltafen.app.discovery.LanScanner
import com.teltafen.app.discovery.RtspResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

data class UiState(val user: User? = null, val cameras: List<Camera> = emptyList())

class MainVM(app: Application) : AndroidViewModel(app) {
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui
    private val _found = MutableStateFlow<List<Found>>(emptyList())
    val found: StateFlow<List<Found>> = _found
    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning
    private val _scanLog = MutableStateFlow("")
    val scanLog: StateFlow<String> = _scanLog

    private val main = Handler(Looper.getMainLooper())

    init { load() }

    /** Reads the user and the cameras from the service. */
    fun load() = send {}

    /** Shows a message; callers may be on any thread. */
    fun toast(msg: String) { main.post { Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show() } }

    /** Shows a failed service call: a refusal with the service's own text, anything else as the service being unreachable. */
    fun toast(e: Throwable) = toast((e as? ApiException)?.message ?: "Service TeltaFen injoignable.")

    /** Runs a service call off the main thread, then reloads Home; a refusal is shown as a toast. */
    private fun send(call: () -> Unit) = viewModelScope.launch {
        try {
            withContext(Dispatchers.IO) { call(); _ui.value = UiState(Api.user(), Api.cameras()) }
        } catch (e: Exception) {
            toast(e)
        }
    }

    fun addCamera(cam: Map<String, Any?>, onResult: (Boolean, String) -> Unit) = viewModelScope.launch {
        val r = runCatching { withContext(Dispatchers.IO) { Api.addCamera(cam) } }
        onResult(r.isSuccess, r.fold({ "Caméra « ${it.name} » ajoutée." }, { it.message ?: "Ajout impossible" }))
    }

    fun deleteCamera(id: Int) = send { Api.deleteCamera(id) }

    fun updateCamera(id: Int, changes: Map<String, Any?>) = send { Api.updateCamera(id, changes) }

    fun bridge(path: String, params: Map<String, Any?>) = send { Api.bridge(path, params) }

    fun rtspCloudrec(c: Camera, connId: Int, on: Boolean) =
        send { Api.setConnection(c.id, connId, mapOf("cloud_record" to on)) }

    fun rtspAi(c: Camera, connId: Int, person: Boolean, fire: Boolean = false, faces: Boolean = false) =
        send { Api.setConnection(c.id, connId, mapOf("ai_person" to person, "ai_fire" to fire, "ai_faces" to faces)) }

    /** Sweeps the phone's Wi-Fi /24 for cameras; a second start while one runs does nothing. */
    fun startScan() {
        if (_scanning.value) return
        _scanning.value = true
        _found.value = emptyList()
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                LanScanner.scan(getApplication(), { _scanLog.value = it }) { f -> _found.value = _found.value + f }
            }
            _scanning.value = false
        }
    }

    suspend fun resolve(found: Found, user: String?, pass: String?, onStep: (String) -> Unit): RtspResolver.Result =
        withContext(Dispatchers.IO) { RtspResolver.resolve(found, user, pass, onStep) }
}
