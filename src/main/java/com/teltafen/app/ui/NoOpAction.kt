/*
 * Stateless callback object that does nothing, shared wherever an empty action is needed.
 */
package com.teltafen.app.ui

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
