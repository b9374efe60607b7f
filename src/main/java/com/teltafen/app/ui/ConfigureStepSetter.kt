/*
 * Returns a callback that overwrites the step state with whatever string it receives.
 */
package com.teltafen.app.ui

import androidx.compose.runtime.MutableState

internal fun onStepChange(step: MutableState<String>): (String) -> Unit = { step.value = it }
