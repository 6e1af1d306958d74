/*
 * A no-op lab launch handler; calling it does nothing and returns Unit.
 */
package com.quabelix.app.ui

internal object IgnoredLabLaunchClick : () -> Unit {
    override fun invoke() = Unit
}
