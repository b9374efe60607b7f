/*
 * Returns a click handler that sets the mode state to "direct" each time it runs.
 */
package com.teltafen.app.ui

import androidx.compose.runtime.MutableState

internal fun selectDirectMode(mode: MutableState<String>): () -> Unit = { mode.value = "direct" }
