package com.teltafen.app.ui

@Suppress("FunctionName")
internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
