package com.teltafen.app.ui

import com.teltafen.app.data.Api
import com.teltafen.app.data.Camera

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareCamera(vm: MainVM, camera: Camera, onCreated: (String) -> Unit) {
    // A failed share request yields null, reported to the user as a missing subscription.
    val url = withContext(Dispatchers.IO) { runCatching { Api.addShare(camera.id, 24, "Accès invité") }.getOrNull() }
    // On failure onCreated is not called; the 24 passed above must match the 24 h in the success
    // toast.
    if (url != null) { onCreated(url); vm.toast("Lien valable 24 h copié.") } else vm.toast("Abonnement requis pour partager.")
}
