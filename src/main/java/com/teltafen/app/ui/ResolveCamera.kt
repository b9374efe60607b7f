package com.teltafen.app.ui

import androidx.compose.runtime.MutableState

import com.teltafen.app.discovery.Onvif
import com.teltafen.app.discovery.RtspResolver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Interroge la caméra en ONVIF (infos appareil puis réseau) avec les identifiants
 * du resolver, ou à défaut ceux saisis. Le fabricant remplace le nom s'il est
 * vide ou encore celui par défaut.
 */
internal suspend fun resolveOnvif(
    r: RtspResolver.Result,
    ip: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    onvif: MutableState<Onvif.DeviceInfo?>,
    net: MutableState<Onvif.Network?>,
    name: MutableState<String>
) {
    // Resolver credentials win; blank typed fields become null, not empty strings.
    val o = Onvif(
        ip.value,
        r.user ?: user.value.ifBlank { null },
        r.pass ?: pass.value.ifBlank { null }
    )
    // Device info is fetched before network, each on the IO dispatcher.
    onvif.value = withContext(Dispatchers.IO) { o.deviceInfo() }
    net.value = withContext(Dispatchers.IO) { o.network() }
    // Overwrites only a blank or default name, so typed names survive.
    onvif.value?.manufacturer?.let { manufacturer ->
        if (name.value.isBlank() || name.value == "Ma cam\u00e9ra") {
            name.value = manufacturer
        }
    }
}
