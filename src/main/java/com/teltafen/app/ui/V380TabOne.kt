/*
 * Returns a click handler that sets the tab state to index 1, the second tab.
 */
package com.teltafen.app.ui

import androidx.compose.runtime.MutableState

internal fun selectSecondTab(tab: MutableState<Int>): () -> Unit = { tab.value = 1 }
