/*
 * A no-op dismiss callback; calling it does nothing and returns Unit.
 */
package com.quabelix.app.ui

internal object IgnoredForcedUpdateDismiss : () -> Unit {
    override fun invoke() = Unit
}
