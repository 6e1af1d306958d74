/*
 * A no-op download click handler; calling it does nothing and returns Unit.
 */
package com.quabelix.app.ui

internal object IgnoredDownloadClick : () -> Unit {
    override fun invoke() = Unit
}
