package com.teltafen.app.ui

import androidx.compose.runtime.MutableState

import com.teltafen.app.data.Api
import com.teltafen.app.data.Camera

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun shareCamera(vm: MainVM, camera: Camera, urlState: MutableState<String?>) {
    // A failed share request yields null, reported to the user as a missing subscription.
    val url = withContext(Dispatchers.IO) { runCatching { Api.addShare(camera.id, 24, "Accès invité") }.getOrNull() }
    // On failure urlState keeps its previous value; the 24 passed above must match the 24 h in the
    // success toast.
    if (url != null) { urlState.value = url; vm.toast("Lien valable 24 h copié.") } else vm.toast("Abonnement requis pour partager.")
}
