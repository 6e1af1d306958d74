/*
 * A no-op install click handler; calling it does nothing and returns Unit.
 */
package com.quabelix.app.ui

internal object IgnoredInstallClick : () -> Unit {
    override fun invoke() = Unit
}
