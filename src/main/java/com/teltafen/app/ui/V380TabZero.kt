/*
 * Returns a click handler that sets the tab state to index 0, the first tab.
 */
package com.teltafen.app.ui

import androidx.compose.runtime.MutableState

internal fun selectFirstTab(tab: MutableState<Int>): () -> Unit = { tab.value = 0 }
