/*
 * Flips a shared Boolean state on each call, so repeated clicks alternate between expanded and
 * collapsed.
 */
package com.quabelix.app.ui

import androidx.compose.runtime.MutableState

internal class AdvancedOptionsToggle(
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
