/*
 * Draws the home list of cameras and the live view of one camera, with Compose state driving each
 * screen. HomeScreen turns the shared UiState into a lazy list whose rows open a camera through
 * onOpen. LiveScreen then resolves a stream URL off the main thread, shows the player or an error,
 * and hosts the SD, Wi-Fi, sharing, delete and detection controls. CameraControls reads the same
 * MainVM state to learn whether cloud features are active, and sends each toggle to the view model
 * according to the camera's mode.
 */
package com.teltafen.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.teltafen.app.data.Api
import com.teltafen.app.data.ApiException
import com.teltafen.app.data.Camera

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun HomeScreen(
    vm: MainVM,
    state: UiState,
    onAdd: () -> Unit,
    onAddV380: () -> Unit,
    onLocalSetup: () -> Unit = {},
    onOpen: (Camera) -> Unit,
) {
    // With no user in the state the screen draws nothing and returns before building the list.
    val me = state.user ?: return
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { HomeHeaderItem(me, onLocalSetup, vm) }
        // An empty camera list shows only the empty section after the header; otherwise the add
        // buttons follow the last camera row, so the add callbacks are offered once, in one place
        // or the other.
        if (state.cameras.isEmpty()) {
            item {
                EmptyCameraSection(onAdd, onAddV380)
            }
        } else {
            items(state.cameras) { CameraRow(it, onOpen) }
            item {
                AddCameraButtons(onAdd, onAddV380)
            }
        }
    }
}

/**
 * The whole row is clickable and hands the camera to onOpen. A reachable value equal to 1 counts
 * as online and any other value as offline, for both the icon tint and the status text.
 */
@Composable
fun CameraRow(c: Camera, onOpen: (Camera) -> Unit) = SectionCard {
    Row(
        Modifier.fillMaxWidth().clickable { onOpen(c) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.Videocam, null,
            Modifier.size(34.dp),
            tint = if (c.reachable == 1) Live else Soft,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(c.name, color = Mist, style = MaterialTheme.typography.titleLarge)
            // The subtitle joins brand, access mode and status with " · " and drops a null brand.
            // For example, brand null, mode "bridge" and reachable 0 give "via Pont ·
            // injoignable". Any mode other than "v380" or "bridge" is labelled as direct access.
            Text(
                listOfNotNull(
                    c.brand,
                    when (c.mode) {
                        "v380" -> "V380 direct"
                        "bridge" -> "via Pont"
                        else -> "accès direct"
                    },
                    if (c.reachable == 1) "en ligne" else "injoignable",
                ).joinToString(" · "),
                color = Soft,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each feature pill appears only when its flag equals 1, always in this fixed
                // order.
                if (c.cloud_record == 1) Pill("Cloud", IR)
                if (c.ai_person == 1) Pill("Détection", Live, Night)
                if (c.ai_fire == 1) Pill("Feu", Rec, Color.White)
                if (c.ai_faces == 1) Pill("Visages", Live, Night)
            }
        }
        Icon(Icons.Default.ChevronRight, null, tint = Soft)
    }
}

/**
 * Renders a fixed heading and description inside a SectionCard.
 */
@Composable
fun WaBanner(vm: MainVM) = SectionCard {
    Text("Alertes WhatsApp", color = Mist, style = MaterialTheme.typography.titleMedium)
    Text(
        "Recevez les alertes et une mini-vidéo directement dans WhatsApp.",
        color = Soft,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
    )
}

// -----------------------------------------------------------------------------
// Live player + controls
// -----------------------------------------------------------------------------

@Composable
fun LiveScreen(
    vm: MainVM,
    camera: Camera,
    onBack: () -> Unit,
    onSd: (Camera) -> Unit,
    onWifi: (Camera) -> Unit,
) {
    // Both values start null, so the box shows the loading text until the effect sets one of them.
    var url by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    // Keyed on the camera id, so the URL lookup runs again for a different camera and is cancelled
    // if the screen leaves composition.
    LaunchedEffect(camera.id) {
        try {
            // The lookup runs on Dispatchers.IO, and its result is assigned to url only when it
            // completes without throwing.
            url = withContext(Dispatchers.IO) {
                // V380 cameras use the stream's absolute URL when it already begins with "http",
                // and otherwise pass the relative streamUrl to Api.absoluteUrl; every other mode
                // goes through liveUrl.
                when (camera.mode) {
                    "v380" -> Api.getV380Stream(camera.v380)
                        .let { if (it.absoluteStreamUrl.startsWith("http")) it.absoluteStreamUrl else Api.absoluteUrl(it.streamUrl) }
                    else -> liveUrl(camera)
                }
            }
        } catch (e: Exception) {
            // Only an ApiException's own message is shown. Any other exception, or an ApiException
            // with a null message, falls back to the generic text.
            err = (e as? ApiException)?.message ?: "Lecture impossible"
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(camera.name) },
            navigationIcon = { IconButton(onBack) { BackIcon() } },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Night, navigationIconContentColor = Mist,
                titleContentColor = Mist, actionIconContentColor = Mist,
            ),
        )
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            contentAlignment = Alignment.Center,
        ) {
            // url takes precedence over err. Once a stream is playing, a player error reported
            // through the callback does not replace the video and appears only in the line below
            // the box.
            when {
                url != null -> VideoPlayer(url!!, Modifier.fillMaxSize()) { err = it }
                err != null -> Text(err!!, color = Rec, modifier = Modifier.padding(16.dp))
                else -> Loading("Connexion à la caméra…")
            }
        }
        // Rendered whenever err is set, whichever branch the box chose above.
        err?.let { Text(it, color = Soft, modifier = Modifier.padding(16.dp)) }

        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons share the width equally through weight(1f) and only hand the camera
                // to the navigation callbacks.
                OutlinedButton(
                    onClick = { onSd(camera) },
                    modifier = Modifier.weight(1f),
                ) {
                    Icon(Icons.Default.Storage, null, Modifier.padding(end = 8.dp))
                    Text("Carte SD")
                }
                OutlinedButton(
                    onClick = { onWifi(camera) },
                    modifier = Modifier.weight(1f),
                ) {
                    Icon(Icons.Default.Wifi, null, Modifier.padding(end = 8.dp))
                    Text("Profil Wi-Fi")
                }
            }
            ShareButton(vm, camera)
            CameraControls(vm, camera)
            // deleteCamera is called and the screen navigates back right away, without waiting for
            // any result of the deletion.
            OutlinedButton(
                onClick = { vm.deleteCamera(camera.id); onBack() },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            ) {
                Icon(Icons.Default.Delete, null, Modifier.padding(end = 8.dp))
                Text("Supprimer la caméra")
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
fun CameraControls(vm: MainVM, c: Camera) {
    // Collecting vm.ui recomposes these controls when the user's cloud status changes; cloud is
    // false when there is no user.
    val s by vm.ui.collectAsState()
    val cloud = s.user?.cloud_active == true
    // Toggle states are seeded from the camera's stored flags and keyed on c.id. Showing another
    // camera reseeds them, but new flag values on the same camera id do not.
    var rec by remember(c.id) { mutableStateOf(c.cloud_record == 1) }
    var person by remember(c.id) { mutableStateOf(c.ai_person == 1) }
    var fire by remember(c.id) { mutableStateOf(c.ai_fire == 1) }
    var faces by remember(c.id) { mutableStateOf(c.ai_faces == 1) }

    SectionCard {
        Text("Enregistrement et alertes", color = Mist, style = MaterialTheme.typography.titleLarge)
        if (!cloud) Text("Ces options demandent un abonnement Cloud.", color = Soft, style = MaterialTheme.typography.bodySmall)
        // Every toggle flips its local state before dispatching, so the switch moves even when
        // nothing is sent. A "direct" camera without an "rtsp" connection is silently skipped, and
        // every other mode, including "v380", only gets a toast.
        ToggleRow("Enregistrer dans le cloud", rec, cloud) { v ->
            rec = v
            when (c.mode) {
                "bridge" -> vm.bridge("/cloudrec", mapOf("cam" to c.name, "enable" to (if (v) "on" else "off")))
                "direct" -> c.connections?.firstOrNull { it.provider == "rtsp" }?.let { vm.rtspCloudrec(c, it.id, v) }
                else -> vm.toast("Indisponible en accès P2P")
            }
        }
        // Bridge requests send the camera name, enable set to "on" or "off", and a kind; this
        // toggle uses the kind "nuit".
        ToggleRow("M'alerter en cas de personne la nuit", person, cloud) { v ->
            person = v
            when (c.mode) {
                "bridge" -> vm.bridge("/ai", mapOf("cam" to c.name, "enable" to if (v) "on" else "off", "kind" to "nuit"))
                "direct" -> c.connections?.firstOrNull { it.provider == "rtsp" }?.let { vm.rtspAi(c, it.id, v) }
                else -> vm.toast("Indisponible en accès P2P")
            }
        }
        // For direct cameras, this call passes false in the slot the person toggle fills and puts
        // its own value next. The faces toggle below passes two falses before its value.
        ToggleRow("Détecter le feu / la fumée", fire, cloud) { v ->
            fire = v
            when (c.mode) {
                "bridge" -> vm.bridge("/ai", mapOf("cam" to c.name, "enable" to if (v) "on" else "off", "kind" to "fire"))
                "direct" -> c.connections?.firstOrNull { it.provider == "rtsp" }?.let { vm.rtspAi(c, it.id, false, v) }
                else -> vm.toast("Indisponible en accès P2P")
            }
        }
        ToggleRow("Reconnaître mes proches", faces, cloud) { v ->
            faces = v
            when (c.mode) {
                "bridge" -> vm.bridge("/ai", mapOf("cam" to c.name, "enable" to if (v) "on" else "off", "kind" to "faces"))
                "direct" -> c.connections?.firstOrNull { it.provider == "rtsp" }?.let { vm.rtspAi(c, it.id, false, false, v) }
                else -> vm.toast("Indisponible en accès P2P")
            }
        }
    }
}

/**
 * This is a controlled switch: it shows the checked value passed in, so onChange must update that
 * value or the switch stays put. When disabled, the label is dimmed to Soft and the switch ignores
 * input.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = if (enabled) Mist else Soft)
        Switch(
            checked = checked, onCheckedChange = onChange, enabled = enabled,
            colors = SwitchDefaults.colors(checkedThumbColor = IR, checkedTrackColor = IR.copy(alpha = 0.4f)),
        )
    }
}

/**
 * Each click launches shareCamera in a scope tied to this composable, so the call is cancelled if
 * the button leaves the screen. Any text shareCamera passes to its callback is kept in created and
 * shown beneath the button.
 */
@Composable
fun ShareButton(vm: MainVM, camera: Camera) {
    val scope = rememberCoroutineScope()
    var created by remember { mutableStateOf<String?>(null) }
    OutlinedButton(
        onClick = { scope.launch { shareCamera(vm, camera) { created = it } } },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    ) { Icon(Icons.Default.Share, null, Modifier.padding(end = 8.dp)); Text("Partager l'accès à cette caméra") }
    created?.let { Text(it, color = IR, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp)) }
}
