/*
 * Runs a camera-setup wizard in Compose. WizardScreen starts a LAN scan through MainVM and lists
 * the cameras and camera WiFi networks it reports. Picking a camera, or choosing manual entry,
 * replaces the list with Configure. Configure asks MainVM to resolve a working RTSP stream, shows
 * a credentials card or the V380Guide unlock steps when that fails, and fetches ONVIF identity and
 * network details once a stream is found. The selected Found held in WizardScreen is the only
 * state shared between the two views, and one Voice instance is passed down to speak each outcome.
 */
package com.teltafen.app.ui

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.teltafen.app.discovery.Found
import com.teltafen.app.discovery.LanScanner
import com.teltafen.app.discovery.Onvif
import com.teltafen.app.discovery.RtspResolver
import com.teltafen.app.discovery.WifiTools
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WizardScreen(vm: MainVM, onBack: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps one Voice across recompositions, and the DisposableEffect on the next line
    // calls shutdown when WizardScreen leaves composition, so the list and Configure use the same
    // instance for the screen's whole lifetime.
    val voice = remember { Voice(ctx) }
    DisposableEffect(Unit) { onDispose { voice.shutdown() } }
    val found by vm.found.collectAsState()
    val scanning by vm.scanning.collectAsState()
    val scanLog by vm.scanLog.collectAsState()
    // The MutableState holder itself is kept because onPickFound receives it to write the choice;
    // selected below is a delegate that reads and writes the same state.
    val picked = remember { mutableStateOf<Found?>(null) }
    var selected by picked

    // Keyed on Unit, so the greeting and the first scan run once when the screen appears and not
    // on every recomposition; later scans come from the rescan button.
    LaunchedEffect(Unit) {
        voice.say("Bienvenue. Assurez-vous que votre téléphone est connecté au même WiFi que vos caméras, puis lancez la recherche.")
        vm.startScan()
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        TopAppBar(
            title = {},
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ChevronRight, null) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Night, navigationIconContentColor = Mist, titleContentColor = Mist)
        )
        // A null selection shows the scan list; any Found, including the one built for manual
        // entry, shows Configure in its place.
        if (selected == null) {
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (scanning) CircularProgressIndicator(Modifier.size(20.dp), IR, strokeWidth = 2.dp)
                    // While scanning, the latest scanLog line is shown; afterwards the count comes
                    // from found, so three results give "Recherche terminée — 3 caméra(s)".
                    Spacer(Modifier.width(10.dp)); Text(if (scanning) scanLog else "Recherche terminée — ${found.size} caméra(s)", color = Soft)
                }
                Spacer(Modifier.height(12.dp))
                // Keyed on scanning, so the nearby WiFi list is read again each time a scan starts
                // or ends rather than on every recomposition; only entries for which isCameraAp is
                // true are kept.
                val camAps = remember(scanning) { WifiTools.nearby(ctx).filter { it.isCameraAp() } }
                // weight(1f) gives this scrolling column the height left under the status row, so
                // a long list scrolls inside it.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    if (camAps.isNotEmpty()) {
                        SectionCard {
                            Text("Réseau WiFi de caméra détecté", color = IR, style = MaterialTheme.typography.titleLarge)
                            Text("Une caméra neuve crée son propre WiFi. Connectez-vous à ce réseau dans les réglages du téléphone, puis relancez la recherche ici.", color = Soft, style = MaterialTheme.typography.bodySmall)
                            camAps.forEach { ap -> Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Wifi, null, Modifier.size(18.dp), tint = IR); Spacer(Modifier.width(8.dp)); Text(ap.ssid, color = Mist) } }
                        }
                    }
                    found.forEach { f ->
                        SectionCard {
                            // Tapping a card announces it and stores it in selected, which swaps the
                            // list for the Configure form.
                            Row(Modifier.fillMaxWidth().clickable(onClick = onPickFound(f, voice, picked)), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.Videocam, null, Modifier.size(30.dp), tint = IR)
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(f.brand ?: "Caméra inconnue", color = Mist, style = MaterialTheme.typography.titleLarge)
                                    Text("${f.ip}${f.model?.let { " · $it" } ?: ""}", color = Soft, style = MaterialTheme.typography.bodySmall)
                                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        if (f.onvifPort != null) Pill("ONVIF", Live, Night)
                                        if (f.needsRtspEnable) Pill("à déverrouiller", IR)
                                    }
                                }
                                Icon(Icons.Default.ChevronRight, null, tint = Soft)
                            }
                        }
                    }
                    // Rescan and manual entry are offered only after scanning has stopped.
                    if (!scanning) {
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(onClick = { vm.startScan() }, modifier = Modifier.fillMaxWidth()) { Text("Relancer la recherche") }
                        // Manual entry selects a Found built from an empty string; if its ip is
                        // blank, Configure starts idle and waits for an address instead of
                        // resolving at once.
                        TextButton(onClick = { selected = Found("") }, modifier = Modifier.fillMaxWidth()) { Text("Saisir l'adresse manuellement") }
                    }
                }
            }
        } else {
            // This branch runs only when selected is non-null; onCancel sets it back to null,
            // which brings the list back and discards Configure's remembered form state.
            Configure(vm, voice, selected!!, onCancel = { selected = null }, onDone = onDone)
        }
    }
}

/**
 * Every card below is chosen from step, result, needCreds and working, which each resolve attempt
 * updates, so what is visible always follows from the latest attempt.
 */
@Composable
private fun Configure(vm: MainVM, voice: Voice, found: Found, onCancel: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var ip by remember { mutableStateOf(found.ip) }
    var name by remember { mutableStateOf(found.brand ?: "Ma caméra") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var step by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<RtspResolver.Result?>(null) }
    var onvif by remember { mutableStateOf<Onvif.DeviceInfo?>(null) }
    var net by remember { mutableStateOf<Onvif.Network?>(null) }
    // Starts true when an address is already known, matching the automatic resolve launched below,
    // so the Configurer button does not flash before the spinner appears.
    var working by remember { mutableStateOf(found.ip.isNotBlank()) }
    var mode by remember { mutableStateOf("bridge") }
    var needCreds by remember { mutableStateOf(false) }

    // Resolves against the address currently typed, with found copied using the edited ip, and
    // passes a blank username or password as null; step receives progress text for the spinner
    // card. The previous result stays in place until the new one arrives.
    fun tryResolve() {
        working = true; needCreds = false
        scope.launch {
            val r = vm.resolve(found.copy(ip = ip), user.takeIf { it.isNotBlank() }, pass.takeIf { it.isNotBlank() }) { step = it }
            working = false; result = r
            // The outcomes are checked in order: success, then a password request, then a
            // proprietary camera, then a generic failure; only the password case sets needCreds.
            if (r.ok) {
                voice.say(if (r.defaultPassword) "C'est bon, l'image est trouvée. Attention : cette caméra a un mot de passe d'usine, pensez à le changer." else "Parfait, la caméra est configurée. L'image fonctionne.")
                // Reads the device identity over ONVIF once the stream works
                scope.launch {
                    // Credentials returned by the resolver take precedence over the typed ones, so
                    // the ONVIF queries use the login that actually opened the stream.
                    val u = r.user ?: user
                    val p = r.pass ?: pass
                    // deviceInfo and network run one after the other in this inner coroutine; the
                    // identity card appears as soon as onvif is set, and net may still be null at
                    // that moment.
                    onvif = Onvif.deviceInfo(ip, u, p)
                    net = Onvif.network(ip, u, p)
                }
            }
            else if (r.needsPassword) { needCreds = true; voice.say("Cette caméra demande un mot de passe. Entrez son identifiant et son mot de passe, puis réessayez.") }
            else if (found.proprietary) voice.say("Cette caméra, de type V380, est bien détectée, mais son flux vidéo est verrouillé d'usine. Suivez les étapes à l'écran pour activer le mode ONVIF, puis réessayez.")
            else voice.say("Je n'ai pas réussi à configurer cette caméra automatiquement. Vérifiez qu'elle est allumée et sur le même WiFi.")
        }
    }

    // Runs once on entry, so a camera picked from the scan is tried immediately, while a blank
    // address waits for the button.
    LaunchedEffect(Unit) { if (found.ip.isNotBlank()) tryResolve() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.Top) {
        Field(name, { name = it }, "Nom de la caméra (ex. Entrée, Boutique)")
        Field(ip, { ip = it }, "Adresse IP de la caméra", false, false)

        if (working) SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), IR, strokeWidth = 2.dp); Spacer(Modifier.width(12.dp))
                Text(step.ifBlank { "Configuration…" }, color = Mist)
            }
        }

        // needCreds is cleared when each attempt starts, but result still holds the previous
        // answer during a retry, so the credentials card stays visible while the retry runs.
        if (needCreds || result?.needsPassword == true) {
            SectionCard {
                Text("Identifiants de la caméra", color = Mist, style = MaterialTheme.typography.titleLarge)
                Text("Souvent « admin ». Le mot de passe est celui imprimé sous la caméra ou défini dans son appli d'origine.", color = Soft, style = MaterialTheme.typography.bodySmall)
                Field(user, { user = it }, "Identifiant (ex. admin)")
                Field(pass, { pass = it }, "Mot de passe", secret = true)
            }
        }

        // The unlock guide appears for proprietary cameras or ones flagged needsRtspEnable, and
        // disappears once a result is ok.
        if (found.proprietary || found.needsRtspEnable) {
            if (result?.ok != true) V380Guide()
        }

        if (result?.ok == true) {
            SectionCard {
                Icon(Icons.Default.CheckCircle, null, Modifier.size(30.dp), tint = Live)
                Spacer(Modifier.height(6.dp)); Text(result!!.message, color = Mist)
                if (result!!.defaultPassword) Text("Conseil sécurité : changez le mot de passe depuis l'appli d'origine de la caméra.", color = IR, style = MaterialTheme.typography.bodySmall)
            }
        } else if (result != null && !found.proprietary) {
            SectionCard { Icon(Icons.Default.Error, null, Modifier.size(30.dp), tint = Rec); Spacer(Modifier.height(6.dp)); Text(result!!.message, color = Mist) }
        }

        onvif?.let { o ->
            SectionCard {
                Text("Caméra reconnue", color = Mist, style = MaterialTheme.typography.titleLarge)
                // listOfNotNull drops any field the device did not report; the address line is
                // always present and falls back to the typed ip when net or its ip is null.
                listOfNotNull(o.manufacturer?.let{"Marque : $it"}, o.model?.let{"Modèle : $it"}, o.firmware?.let{"Version : $it"}, net?.mac?.let{"Adresse MAC : $it"}, "Adresse réseau : ${net?.ip ?: ip}").forEach { line ->
                    Text(line, color = Soft, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        if (result?.ok == true) {
            SectionCard {
                Text("Comment voulez-vous voir cette caméra ?", color = Mist, style = MaterialTheme.typography.titleLarge)
                ModeChoice("Via le Pont (recommandé)", "Un téléphone reste à la maison et relaie l'image partout.", mode == "bridge") { mode = "bridge" }
                ModeChoice("Accès direct", "Seulement si votre caméra a déjà une adresse internet publique.", mode == "direct") { mode = "direct" }
            }
        }

        Spacer(Modifier.height(10.dp))

        // Adding is offered only after a successful resolve; before that, the Configurer or
        // Réessayer button below takes this place.
        if (result?.ok == true) {
            Button(onClick = {
                val cam = hashMapOf<String, Any?>(
                    "name" to name, "brand" to (onvif?.manufacturer ?: found.brand), "model" to (onvif?.model ?: found.model),
                    "lan_ip" to ip, "rtsp_port" to LanScanner.RTSP, "rtsp_path" to rtspPath(result), "sub_path" to result?.subPath,
                    "username" to (result?.user ?: user), "password" to (result?.pass ?: pass), "mode" to mode
                )
                if (mode == "direct") cam["direct_url"] = "rtsp://${Uri.encode(result?.user ?: user)}:${Uri.encode(result?.pass ?: pass)}@$ip:${LanScanner.RTSP}${rtspPath(result)}"
                vm.addCamera(cam, onConfigureResult(vm, voice, onDone))
            }, modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("Ajouter la caméra") }
        } else if (!working) {
            // Shown only when idle and not yet successful; it is disabled while the address is
            // blank and reads Configurer before any attempt and Réessayer after one.
            Button(onClick = { tryResolve() }, modifier = Modifier.fillMaxWidth().height(50.dp), enabled = ip.isNotBlank()) {
                Text(if (result == null) "Configurer" else "Réessayer")
            }
        }
        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Annuler") }
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * A null result and a result with a null path both give "/".
 */
private fun rtspPath(r: RtspResolver.Result?): String = r?.path ?: "/"

@Composable
private fun ModeChoice(title: String, sub: String, selected: Boolean, onClick: () -> Unit) {
    // The row and the radio button share onClick, so a tap anywhere on the row selects the option.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick, colors = RadioButtonDefaults.colors(selectedColor = IR))
        Column(Modifier.weight(1f)) {
            Text(title, color = Mist)
            Text(sub, color = Soft, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun V380Guide() {
    // The tab index is local to the guide: 0 shows the app steps and 1 the micro-SD steps. It
    // resets to 0 whenever the guide leaves composition, for example after a successful resolve.
    var tab by remember { mutableStateOf(0) }
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Lock, null, tint = IR); Spacer(Modifier.width(8.dp)); Text("Caméra V380 à déverrouiller", color = Mist, style = MaterialTheme.typography.titleLarge) }
        Text("Votre V380 est détectée, mais son flux est fermé d'usine. Activez le mode ONVIF/RTSP une seule fois, puis réessayez. Deux méthodes :", color = Soft, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            FilterChip(selected = tab == 0, onClick = { tab = 0 }, label = { Text("Appli V380") })
            Spacer(Modifier.width(8.dp)); FilterChip(selected = tab == 1, onClick = { tab = 1 }, label = { Text("Carte micro-SD") })
        }
        Spacer(Modifier.height(8.dp))
        if (tab == 0) {
            // forEachIndexed numbers the steps from 1, so the five strings render as 1. to 5.
            listOf("Ouvrez l'appli V380 Pro, sur la caméra.","Appuyez sur les trois points (···) sur l'image de la caméra.","Réglages → Réglages avancés → activez « ONVIF ».","Créez un identifiant et un mot de passe caméra si demandé.","Revenez ici et appuyez sur « Réessayer ».").forEachIndexed { i, s ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) { Text("${i+1}.", Modifier.width(22.dp), color = IR); Text(s, color = Mist) }
            }
            Text("Note : certaines V380 à 3 objectifs ne proposent pas cette option et fonctionnent seulement avec l'appli V380. Dans ce cas, aucune autre appli ne peut les lire.", Modifier.padding(top = 6.dp), color = Soft, style = MaterialTheme.typography.bodySmall)
        } else {
            Text("Si l'option ONVIF n'apparaît pas dans l'appli :", color = Mist)
            listOf("Sur une carte micro-SD, créez un fichier texte nommé exactement « ceshi.ini ».","Mettez dedans le texte ci-dessous.","Éteignez la caméra, insérez la carte, rallumez : le réglage s'applique.","Éteignez, retirez la carte, supprimez le fichier, remettez la carte, rallumez.","Réessayez ici.").forEachIndexed { i, s ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) { Text("${i+1}.", Modifier.width(22.dp), color = IR); Text(s, color = Mist) }
            }
            // The file contents are shown verbatim in a monospace block, set apart from the
            // numbered steps.
            Surface(Modifier.fillMaxWidth().padding(top = 6.dp), color = Night, shape = MaterialTheme.shapes.small) {
                Text("[CONST_PARAM]\nrtsp=1", Modifier.padding(10.dp), color = Mist, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
