/*
 * Binds one camera to an onOpen callback, producing a no-argument click action.
 */
package com.teltafen.app.ui

import com.teltafen.app.data.Camera

internal class OpenCameraAction(
    private val onOpen: (Camera) -> Unit,
    private val camera: Camera,
) : () -> Unit {
    override fun invoke() = onOpen(camera)
}
