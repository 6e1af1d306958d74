package com.quabelix.app.ui

/**
 * Accepts every invocation and does nothing; it always returns Unit.
 */
internal object NoOpCallback1 : () -> Unit {
    override fun invoke() = Unit
}
