/*
 * Returns a click handler that sets the mode state to "bridge" each time it runs.
 */
package com.teltafen.app.ui

import androidx.compose.runtime.MutableState

internal fun selectBridgeMode(mode: MutableState<String>): () -> Unit = { mode.value = "bridge" }
