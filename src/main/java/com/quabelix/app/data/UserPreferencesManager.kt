/*
 * Reads and writes a logging on/off flag in "quabelix_prefs", the same file FirstRunWarningManager
 * uses, so the two must keep distinct keys.
 */
package com.quabelix.app.data

import android.content.Context
import android.content.SharedPreferences

internal object UserPreferencesManager {
	private const val PREFS_NAME = "quabelix_prefs"
	private const val KEY_LOGGING_ENABLED = "logging_enabled"

	fun isLoggingEnabled(context: Context): Boolean {
		val prefs = prefs(context)
		// Logging stays off until setLoggingEnabled stores true.
		return prefs.getBoolean(KEY_LOGGING_ENABLED, false)
	}

	fun setLoggingEnabled(context: Context, enabled: Boolean) {
		val prefs = prefs(context)
		prefs.edit().putBoolean(KEY_LOGGING_ENABLED, enabled).apply()
	}

	private fun prefs(context: Context): SharedPreferences {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
	}
}
