/*
 * Stores a one-time acknowledgement flag in "quabelix_prefs", a file UserPreferencesManager also
 * uses; shouldShow stays true until markShown writes the flag.
 */
package com.quabelix.app.data

import android.content.Context
import android.content.SharedPreferences

internal object FirstRunWarningManager {
	private const val PREFS_NAME = "quabelix_prefs"
	private const val KEY_HAS_ACKED_WARNING = "has_acknowledged_warning"

	fun shouldShow(context: Context): Boolean {
		val prefs = prefs(context)
		// A missing key reads as false, so a fresh install shows the warning.
		return !prefs.getBoolean(KEY_HAS_ACKED_WARNING, false)
	}

	fun markShown(context: Context) {
		val prefs = prefs(context)
		prefs.edit().putBoolean(KEY_HAS_ACKED_WARNING, true).apply()
	}

	private fun prefs(context: Context): SharedPreferences {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
	}
}
