package com.teltafen.app.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Speaks the wizard's guidance in French; what is said before the engine is ready waits for it. */
class Voice(ctx: Context) {
    private var ready = false
    private var pending: String? = null
    private val tts: TextToSpeech = TextToSpeech(ctx.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        if (ready) { tts.language = Locale.FRENCH; pending?.let { say(it) }; pending = null }
    }

    fun say(text: String) {
        if (ready) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "teltafen") else pending = text
    }

    fun shutdown() = tts.shutdown()
}
