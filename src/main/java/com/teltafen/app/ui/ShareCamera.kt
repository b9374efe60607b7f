package com.teltafen.app.ui

import com.teltafen.app.data.Api
import com.teltafen.app.data.Camera

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareCamera(vm: MainVM, camera: Camera, onCreated: (String) -> Unit) {
    val share = withContext(Dispatchers.IO) { runCatching { Api.addShare(camera.id, 24, "Accès invité") } }
    // On failure onCreated is not called; the 24 passed above must match the 24 h in the success
    // toast.
    share.onSuccess { onCreated(it); vm.toast("Lien valable 24 h copié.") }.onFailure { vm.toast(it) }
}
