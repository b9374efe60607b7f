/*
 * Builds a lazy list item from a User: a greeting, status pills, UpdateBanner, the local setup
 * button and, when needed, WaBanner. Every choice reads user fields directly, so the item reflects
 * whatever User the caller passes on each recomposition. vm is only handed on to WaBanner.
 */
package com.teltafen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.teltafen.app.data.User

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.HomeHeaderItem(
    user: User,
    onLocalSetup: () -> Unit,
    vm: MainVM,
) {
    Spacer(Modifier.height(10.dp))
    Text("Bonjour ${user.name}", color = Mist, style = MaterialTheme.typography.headlineLarge)
    Row(
        Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Exactly one of the two subscription pills is shown, chosen by app_active.
        if (user.app_active) Pill("Abonnement actif", Live, Night) else Pill(
            "Abonnement expiré",
            Rec,
            Color.White
        )
        // The cloud and power pills are independent of each other, so zero, one or both can
        // follow. power_state matches only the exact string "cut".
        if (user.cloud_active) Pill("Cloud + IA", IR)
        if (user.power_state == "cut") Pill("Coupure de courant", Rec, Color.White)
    }
    UpdateBanner()
    // Bouton d'accès à la configuration locale
    OutlinedButton(
        onClick = onLocalSetup,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
    ) { Text("🔐 Configuration avancée (local)") }
    // Bannière WhatsApp, masquée si déjà vérifié
    if (!user.wa_verified) WaBanner(vm)
    Spacer(Modifier.height(10.dp))
}
