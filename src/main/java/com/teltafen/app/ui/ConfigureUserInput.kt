/*
 * Returns a text-field callback that writes each new value into the user state.
 */
package com.teltafen.app.ui

import androidx.compose.runtime.MutableState

internal fun onUserChange(user: MutableState<String>): (String) -> Unit = { user.value = it }
