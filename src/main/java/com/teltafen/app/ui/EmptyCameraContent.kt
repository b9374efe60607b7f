package com.teltafen.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
@Composable
internal fun ColumnScope.EmptyCameraContent(
    onAdd: () -> Unit,
    onAddV380: () -> Unit,
) {
    Text("Aucune caméra pour l'instant", color = Mist, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(6.dp))
    Text(
        "Lancez une recherche : TeltaFen trouvera les caméras sur votre WiFi et vous guidera à voix haute.",
        color = Soft
    )
    Spacer(Modifier.height(12.dp))
    // The voice-guided add is the filled primary action, and V380 setup is secondary.
    Button(onClick = onAdd, modifier = Modifier.fillMaxWidth()) {
        Text("➕ Ajouter ma caméra à voix haute")
    }
    OutlinedButton(
        onClick = onAddV380,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
    ) { Text("📡 Configurer une caméra V380 (local)") }
}
