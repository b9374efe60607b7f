package com.teltafen.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Arrête la synthèse vocale quand l'écran quitte la composition.
internal fun DisposableEffectScope.shutdownVoiceOnDispose(voice: Voice): DisposableEffectResult =
    onDispose { voice.shutdown() }
