/*
 * Returns a text-field callback that writes each new value into the password state.
 */
package com.teltafen.app.ui

import androidx.compose.runtime.MutableState

internal fun onPassChange(pass: MutableState<String>): (String) -> Unit = { pass.value = it }
