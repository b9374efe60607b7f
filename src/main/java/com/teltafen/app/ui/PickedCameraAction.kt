package com.teltafen.app.ui

import androidx.compose.runtime.MutableState

import com.teltafen.app.discovery.Found

// Retient la caméra choisie et annonce sa marque et son adresse IP.
internal fun onPickFound(f: Found, voice: Voice, picked: MutableState<Found?>): () -> Unit = {
    picked.value = f
    voice.say(
        "Cam\u00e9ra " + (f.brand ?: "d\u00e9tect\u00e9e") + " \u00e0 l'adresse " +
            f.ip.replace(".", " point ") +
            ". Je vais essayer de la configurer automatiquement."
    )
}
