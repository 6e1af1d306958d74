package com.quabelix.app.ui

/**
 * A callback with no effect; calling it any number of times changes nothing.
 */
internal object NoOpCallback2 : () -> Unit {
    override fun invoke() = Unit
}
