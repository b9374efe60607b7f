/*
 * Renders two full-width outlined buttons inside a lazy list item. Neither button holds logic of
 * its own: each click is forwarded straight to onAdd or onAddV380, so the caller decides what
 * adding a camera does.
 */
package com.teltafen.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.AddCameraButtons(
    onAdd: () -> Unit,
    onAddV380: () -> Unit,
) {
    Spacer(Modifier.height(10.dp))
    OutlinedButton(onClick = onAdd, modifier = Modifier.fillMaxWidth()) { Text("➕ Ajouter une caméra à voix haute") }
    OutlinedButton(
        onClick = onAddV380,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
    ) { Text("📡 Configurer une caméra V380 (local)") }
    // The 80 dp gap below the buttons is part of this item's height.
    Spacer(Modifier.height(80.dp))
}
