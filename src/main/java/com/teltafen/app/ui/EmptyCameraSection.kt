/*
 * Wraps EmptyCameraContent in a SectionCard for a list item, passing both add callbacks through
 * unchanged.
 */
package com.teltafen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.EmptyCameraSection(
    onAdd: () -> Unit,
    onAddV380: () -> Unit,
) {
    SectionCard { EmptyCameraContent(onAdd = onAdd, onAddV380 = onAddV380) }
}
