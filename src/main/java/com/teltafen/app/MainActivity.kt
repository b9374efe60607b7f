package com.teltafen.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.teltafen.app.data.Camera
import com.teltafen.app.ui.HomeScreen
import com.teltafen.app.ui.IR
import com.teltafen.app.ui.LiveScreen
import com.teltafen.app.ui.MainVM
import com.teltafen.app.ui.Mist
import com.teltafen.app.ui.Night
import com.teltafen.app.ui.SdScreen
import com.teltafen.app.ui.WifiScreen
import com.teltafen.app.ui.WizardScreen

class MainActivity : ComponentActivity() {
    private val vm: MainVM by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(darkColorScheme(primary = IR, onPrimary = Night, background = Night, surface = Night, onSurface = Mist, onBackground = Mist)) {
                Surface(Modifier.fillMaxSize(), color = Night) {
                    // Home → Wizard; Home → Live(camera) → SD card / Wi-Fi; back each way.
                    var screen by rememberSaveable { mutableStateOf("home") }
                    var camera by remember { mutableStateOf<Camera?>(null) }
                    val state by vm.ui.collectAsState()
                    val home = { vm.load(); screen = "home" }
                    val live = { screen = "live" }
                    BackHandler(screen != "home") { if (screen == "sd" || screen == "wifi") live() else home() }
                    val cam = camera
                    when {
                        screen == "wizard" -> WizardScreen(vm, onBack = home, onDone = home)
                        cam == null || screen == "home" -> HomeScreen(vm, state, onAdd = { screen = "wizard" }, onAddV380 = { screen = "wizard" },
                            onLocalSetup = { screen = "wizard" }, onOpen = { camera = it; live() })
                        screen == "sd" -> SdScreen(cam, live)
                        screen == "wifi" -> WifiScreen(cam, live)
                        else -> LiveScreen(vm, cam, onBack = home, onSd = { screen = "sd" }, onWifi = { screen = "wifi" })
                    }
                }
            }
        }
    }
}
