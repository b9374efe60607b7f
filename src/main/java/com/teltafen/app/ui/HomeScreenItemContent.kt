/*
 * Composes a CameraRow for the list entry at an index, passing onOpen along unchanged.
 */
package com.teltafen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.teltafen.app.data.Camera

private class HomeScreenItemContent(
    private val items: List<Any?>,
    private val onOpen: (Camera) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry reached through this index must be a Camera, or the cast throws.
        CameraRow(items[index] as Camera, onOpen)
    }
}
