/*
 * A no-op status chip handler; calling it does nothing and returns Unit.
 */
package com.quabelix.app.ui

internal object IgnoredStatusChipClick : () -> Unit {
    override fun invoke() = Unit
}
