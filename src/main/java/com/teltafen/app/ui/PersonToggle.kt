/*
 * Switch callback bound to one camera: each call first stores the new value in state, then passes
 * a one-entry ai_person map to vm.updateCamera.
 */
package com.teltafen.app.ui

import androidx.compose.runtime.MutableState
import com.teltafen.app.data.Camera

internal class PersonToggle(
    private val vm: MainVM,
    private val camera: Camera,
    private val state: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        state.value = v
        vm.updateCamera(
            camera.id,
            mapOf<String, Any?>("ai_person" to v),
        )
    }
}
