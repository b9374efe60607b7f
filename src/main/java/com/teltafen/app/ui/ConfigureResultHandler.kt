package com.teltafen.app.ui

// Affiche le message du résultat ; en cas de succès, l'annonce vocalement puis termine.
internal fun onConfigureResult(vm: MainVM, voice: Voice, onDone: () -> Unit): (Boolean, String) -> Unit =
    { ok, msg ->
        vm.toast(msg)
        if (ok) {
            // Speech starts before onDone; on failure only the message is shown.
            voice.say("Cam\u00e9ra ajout\u00e9e.")
            onDone()
        }
    }
