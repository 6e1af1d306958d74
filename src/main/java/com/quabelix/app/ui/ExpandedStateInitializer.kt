/*
 * Hands out a new state set to false on every call, so each caller starts collapsed and never
 * shares a flag.
 */
package com.quabelix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ExpandedStateInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
