/*
 * Shows a screen that sends a WiFi network name and password to a camera through Onvif, with the
 * name field pre-filled from the phone's current WiFi connection. When it is first shown for a
 * camera that has a LAN address, it asks the camera on an IO thread for the networks it can see
 * and lists them, and tapping a row copies that name into the field. The connect button runs
 * setWifi off the main thread and shows a spinner until the result picks a success or fallback
 * message. The last card holds fixed instructions for cameras that cannot be set remotely.
 */
package com.teltafen.app.ui

import android.content.Context
import android.net.wifi.WifiManager
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teltafen.app.data.Camera
import com.teltafen.app.discovery.Onvif
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Met la caméra sur le WiFi de la maison : on lui envoie le SSID + mot de passe saisis,
 *  le SSID étant prérempli avec celui du réseau où se trouve actuellement le téléphone. */
@Composable
fun WifiScreen(camera: Camera, onBack: () -> Unit) {
    // Used only to read the phone's SSID for the initial value of ssid.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until a scan returns, and it stays null when no scan is attempted; an empty list hides
    // the card the same way null does.
    var cameraNets by remember { mutableStateOf<List<Onvif.WifiNet>?>(null) }
    // currentPhoneSsid runs only when this state slot is first created, so later changes to the
    // phone's network do not refill the field.
    var ssid by remember { mutableStateOf(currentPhoneSsid(ctx) ?: "") }
    var pwd by remember { mutableStateOf("") }
    // While true, the button is disabled, so a second setWifi cannot start before the first one
    // returns.
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Keyed on camera.id, so a different camera gets a new client. A null lan_ip becomes an empty
    // host string.
    val onvif = remember(camera.id) { Onvif(camera.lan_ip ?: "", camera.username, camera.password) }

    // Runs again only when camera.id changes, and it is cancelled if the screen leaves composition
    // before the scan returns.
    LaunchedEffect(camera.id) {
        // The result is assigned back on the composition's thread after withContext returns, which
        // recomposes the list card.
        if (!camera.lan_ip.isNullOrBlank()) cameraNets = withContext(Dispatchers.IO) { onvif.scanWifi() }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("WiFi caméra", fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Night, titleContentColor = Mist, navigationIconContentColor = Mist),
        )
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            SectionCard {
                Text("Brancher la caméra au WiFi", style = MaterialTheme.typography.titleLarge, color = Mist)
                Text("Entrez le nom et le mot de passe du WiFi de la maison. La caméra s'y connectera et sera joignable sans fil.", color = Soft, style = MaterialTheme.typography.bodySmall)
                Field(ssid, { ssid = it }, "Nom du réseau WiFi (SSID)")
                Field(pwd, { pwd = it }, "Mot de passe WiFi", password = true)
                Button(
                    onClick = {
                        busy = true; msg = null
                        // Read at the tap, so the message names the network that was sent even if
                        // the field changes during the call.
                        val sent = ssid
                        scope.launch {
                            // The Boolean from setWifi alone picks the message. The password is
                            // read when this coroutine body runs, not snapshotted at the tap the
                            // way sent is.
                            val ok = withContext(Dispatchers.IO) { onvif.setWifi(sent, pwd) }
                            // The scope comes from rememberCoroutineScope, so this code resumes on
                            // the UI dispatcher and can write Compose state directly.
                            busy = false
                            msg = if (ok) "Réglage envoyé à la caméra. Elle va redémarrer sur le WiFi « $sent » (patientez ~1 min, puis relancez un scan)."
                                  else "Cette caméra ne gère pas le réglage WiFi à distance. Suivez la méthode ci-dessous."
                        }
                    },
                    enabled = !busy && ssid.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                ) { if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Night, strokeWidth = 2.dp) else Text("Connecter la caméra à ce WiFi") }
                // The colour is chosen by the "Réglage" prefix, so the success text above must
                // keep starting with that word or it will show in the error colour.
                msg?.let { Text(it, color = if (it.startsWith("Réglage")) Live else IR, modifier = Modifier.padding(top = 8.dp)) }
            }

            // takeIf turns an empty scan result into null, so the card appears only when the
            // camera reported at least one network.
            cameraNets?.takeIf { it.isNotEmpty() }?.let { nets ->
                SectionCard {
                    Text("Réseaux vus par la caméra", style = MaterialTheme.typography.titleLarge, color = Mist)
                    nets.forEach { n ->
                        Row(Modifier.fillMaxWidth().clickable { ssid = n.ssid }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The secured flag from the scan picks between the closed and open
                            // lock icons; the password field is not touched.
                            Icon(if (n.secured) Icons.Default.Lock else Icons.Default.LockOpen, null, tint = Soft, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(10.dp)); Text(n.ssid, color = Mist)
                        }
                    }
                }
            }

            SectionCard {
                Text("Pas de connexion appuyée ?", style = MaterialTheme.typography.titleLarge, color = Mist)
                Text("C'est la méthode qui marche quoi qu'il arrive, et elle est faite pour la personne qui n'est pas dans l'informatique :", color = Soft, style = MaterialTheme.typography.bodySmall)
                Text("1.  Mettez la caméra sous tension et posez-la près du téléphone.\n2.  Appuyez sur le bouton WPS de la caméra, s'il en a un.\n3.  La caméra cherche tout seule le WiFi de la maison et s'y connecte — sans mot de passe à taper.", color = Mist, style = MaterialTheme.typography.bodySmall)
                Text("Si votre caméra a un bouton WPS en façade : appuyez-le simplement, vous avez 2 minutes pour valider sur votre routeur (parfois un second appui est demandé).", color = Soft, style = MaterialTheme.typography.bodySmall)
                Text("Sinon : connectez-vous à la WiFi de la caméra (elle se nomme « IPC… » ou « WiFiCamera », mot de passe « 12345678 ou 88888888 »), puis revenez ici scanner (bouton Scan) — vous la verrez, appairez-la. Ensuite vous pourrez l'envoyer vers votre WiFi comme au-dessus.", color = Mist, style = MaterialTheme.typography.bodySmall)
            }
            // Extra empty space at the end of the scroll so the last card can be scrolled clear of
            // the screen's bottom edge.
            Spacer(Modifier.height(60.dp))
        }
    }
}

/** SSID du réseau WiFi auquel est connecté le téléphone (ou null). */
private fun currentPhoneSsid(ctx: Context): String? = runCatching {
    // Going through applicationContext means the WifiManager lookup is not tied to the calling
    // screen's Context.
    val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    // A null SSID ends the block with null, so the field starts empty.
    val s = wm.connectionInfo.ssid ?: return@runCatching null
    // Android returns a UTF-8 SSID wrapped in double quotes, for example "\"Maison\"" becomes
    // Maison. It returns "<unknown ssid>" when the name is hidden from the app, and that
    // placeholder is treated as no network. Any exception inside runCatching also yields null.
    s.replace("\"", "").takeIf { it.isNotBlank() && it != "<unknown ssid>" }
}.getOrNull()
