/*
 * Suspending lookup that returns the string Api.live gives for the camera's id.
 */
package com.teltafen.app.ui

import com.teltafen.app.data.Api
import com.teltafen.app.data.Camera

suspend fun liveUrl(camera: Camera): String = Api.live(camera.id)
