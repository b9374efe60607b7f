/*
 * Compose screen that reads a camera's memory card over ONVIF on the local network and lets the
 * user replay its recordings. When the screen opens for a camera id, a LaunchedEffect fetches
 * storage info and then the recording list on the IO dispatcher and writes them into remembered
 * state. The UI then shows a usage card, the list and any error. Tapping a recording launches a
 * coroutine that asks for a replay URI, adds credentials and sets playUrl, which shows the
 * embedded player above the list until it is closed. The error state is shared by the initial load
 * and by failed replays.
 */
package com.teltafen.app.ui

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.teltafen.app.data.Camera
import com.teltafen.app.discovery.Onvif

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Carte mémoire de la caméra (ONVIF Profile G) : stockage + vidéos enregistrées. */
@Composable
fun SdScreen(camera: Camera, onBack: () -> Unit) {
    // Click handlers are not suspend contexts, so replay requests run in this composition-bound
    // scope and are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Starts true so the spinner shows at once; both exit paths of the effect set it back to
    // false.
    var loading by remember { mutableStateOf(true) }
    var storage by remember { mutableStateOf<Onvif.Storage?>(null) }
    var recs by remember { mutableStateOf<List<Onvif.Recording>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var playUrl by remember { mutableStateOf<String?>(null) }

    // Rebuilt only when the camera id changes; with no lan_ip it gets an empty host, but the
    // effect returns before using it.
    val onvif = remember(camera.id) { Onvif(camera.lan_ip ?: "", camera.username, camera.password) }

    // Restarts when the camera id changes and is cancelled when the screen leaves composition.
    LaunchedEffect(camera.id) {
        if (camera.lan_ip.isNullOrBlank()) {
            error = "Cette caméra n'a pas d'adresse locale connue."
            loading = false
            return@LaunchedEffect
        }
        // Storage is assigned before the recordings are requested, so its card can appear while
        // the list is still loading.
        storage = withContext(Dispatchers.IO) { onvif.storage() }
        val r = withContext(Dispatchers.IO) { onvif.sdRecordings() }
        recs = r
        // An empty list is reported as an error message rather than shown as an empty section.
        if (r.isEmpty()) {
            error = "Aucun enregistrement trouvé. La caméra n'a peut-être pas de carte SD, ou ne gère pas la lecture à distance (ONVIF Profile G)."
        }
        loading = false
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Carte mémoire — ${camera.name}") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Night,
                navigationIconContentColor = Mist,
                titleContentColor = Mist
            )
        )

        // Lecteur intégré si un enregistrement est sélectionné
        playUrl?.let { url ->
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) { VideoPlayer(url, Modifier.fillMaxSize()) }
            // Clearing playUrl removes the player and this button from the layout.
            TextButton(onClick = { playUrl = null }, modifier = Modifier.padding(start = 8.dp)) { Text("Fermer") }
        }

        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {

            // ── Stockage ─────────────────────────────────────────────────────
            storage?.let { st ->
                SectionCard {
                    Text("Stockage de la caméra", color = Mist, style = MaterialTheme.typography.titleLarge)
                    Text(
                        listOfNotNull(st.label, st.type).joinToString(" · ").ifBlank { "Carte mémoire détectée" },
                        color = Soft
                    )
                    // The bar appears only when the total is known; a missing free value counts as
                    // zero free, so the card shows full usage.
                    st.totalMb?.let { total ->
                        val used = total - (st.freeMb ?: 0L)
                        // The clamp keeps the bar in range if the reported free space exceeds the
                        // total, which would make used negative.
                        val frac = (used.toFloat() / total).coerceIn(0f, 1f)
                        LinearProgressIndicator(
                            progress = frac, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            color = IR, trackColor = Line
                        )
                        // Integer division by 1000 truncates, so total 32000 and free 8000 give
                        // used 24000, a fraction of 0.75 and "24 Go utilisés sur 32 Go".
                        Text("${used / 1000} Go utilisés sur ${total / 1000} Go", color = Soft, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            if (loading) {
                Loading("Lecture de la carte mémoire…")
            } else {
                // ── Enregistrements ──────────────────────────────────────────
                if (recs.isNotEmpty()) {
                    Text(
                        "Enregistrements sur la carte",
                        color = Mist, style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.padding(vertical = 6.dp)
                    )
                    recs.forEach { r ->
                        SectionCard {
                            Row(
                                Modifier.fillMaxWidth().clickable {
                                    // The network call runs on IO; the result is applied back on
                                    // the scope's dispatcher.
                                    scope.launch {
                                        val uri = withContext(Dispatchers.IO) { onvif.replayUri(r.token) }
                                        if (uri != null) {
                                            // The replay URI is rewritten so the player can
                                            // authenticate with the camera's credentials.
                                            playUrl = injectAuth(uri, camera.username, camera.password)
                                        } else {
                                            error = "Lecture impossible pour cet enregistrement."
                                        }
                                    }
                                },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Default.PlayCircle, null, Modifier.size(30.dp), tint = IR)
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    // For an ISO-8601 timestamp, the first 16 characters hold the
                                    // date plus hours and minutes, and the T separator becomes a
                                    // space.
                                    Text("Du " + r.from.take(16).replace("T", " "), color = Mist)
                                    Text("au " + r.to.take(16).replace("T", " "), color = Soft, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                    Text(
                        "Astuce : la lecture de la carte fonctionne quand ce téléphone est sur le même WiFi que la caméra. À distance, activez l'enregistrement cloud pour ne rien perdre, même en cas de coupure.",
                        color = Soft, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 10.dp)
                    )
                }
                // Shown below the list too, so a failed replay is reported while recordings are listed.
                if (error != null) {
                    // error is a delegated state property, so no smart cast applies; the !! reads
                    // the value checked just above.
                    SectionCard { Text(error!!, color = Soft) }
                }
            }
            // Extra bottom space so the last card is not flush with the screen edge when scrolled.
            Spacer(Modifier.height(60.dp))
        }
    }
}

private fun injectAuth(uri: String, user: String?, pass: String?): String =
    if (!user.isNullOrBlank() && !uri.contains("@")) uri.replaceFirst("rtsp://", "rtsp://${Uri.encode(user)}:${Uri.encode(pass ?: "")}@") else uri
