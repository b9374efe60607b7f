package com.teltafen.app.ui

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.teltafen.app.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The app's colours.
val Night = Color(0xFF0E1624)
val Mist = Color(0xFFE8EEF6)
val Soft = Color(0xFF93A1B5)
val IR = Color(0xFFFF9F1C)
val Live = Color(0xFF2ECC71)
val Rec = Color(0xFFE5484D)
val Line = Color(0xFF2A3647)

@Composable
fun SectionCard(content: @Composable ColumnScope.() -> Unit) = Card(
    Modifier.fillMaxWidth().padding(vertical = 6.dp),
    colors = CardDefaults.cardColors(containerColor = Line.copy(alpha = 0.5f)),
) { Column(Modifier.padding(14.dp), content = content) }

@Composable
fun Pill(text: String, colour: Color, textColour: Color = Night) =
    Surface(color = colour, shape = RoundedCornerShape(50)) {
        Text(text, color = textColour, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
    }

/** A text field; secret and password both hide what is typed. */
@Composable
fun Field(value: String, onChange: (String) -> Unit, label: String, secret: Boolean = false, password: Boolean = false) =
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth().padding(vertical = 4.dp), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret || password) PasswordVisualTransformation() else VisualTransformation.None,
    )

@Composable
fun Loading(text: String) = Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
    CircularProgressIndicator(Modifier.size(20.dp), IR, strokeWidth = 2.dp)
    Spacer(Modifier.width(10.dp))
    Text(text, color = Soft)
}

@Composable
fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, null)

/** Shown when the service's latest version differs from the installed one. */
@Composable
fun UpdateBanner() {
    val ctx = LocalContext.current
    var latest by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { latest = withContext(Dispatchers.IO) { runCatching { Api.latestVersion() }.getOrNull() } }
    val installed = remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
    if (latest != null && latest != installed) SectionCard {
        Text("Mise à jour disponible : version $latest", color = IR, style = MaterialTheme.typography.titleMedium)
        Text("Vous avez la version $installed. Mettez l'appli à jour pour profiter des dernières corrections.", color = Soft, style = MaterialTheme.typography.bodySmall)
    }
}

/** Plays an rtsp:// or http(s) stream with the platform's VideoView. */
@Composable
fun VideoPlayer(url: String, modifier: Modifier = Modifier, onError: (String) -> Unit = {}) {
    AndroidView(factory = { ctx -> VideoView(ctx).apply {
        setOnErrorListener { _, what, _ -> onError("Lecture impossible ($what)"); true }
        setVideoURI(Uri.parse(url)); start() } }, modifier = modifier)
}
