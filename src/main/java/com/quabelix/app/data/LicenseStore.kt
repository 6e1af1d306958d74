/*
 * Keeps a single raw license string in its own preferences file: save stores it trimmed, load
 * returns it or null when nothing is saved, and clear removes it.
 */
package com.quabelix.app.data

import android.content.Context
import android.content.SharedPreferences

internal object LicenseStore {
	private const val PREFS_NAME = "quabelix_license_store"
	private const val KEY_LICENSE_RAW = "license_raw"

	private fun prefs(context: Context): SharedPreferences {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
	}

	fun save(context: Context, rawLicense: String) {
		// Because of the trim, load returns the text without surrounding whitespace.
		prefs(context).edit().putString(KEY_LICENSE_RAW, rawLicense.trim()).apply()
	}

	fun load(context: Context): String? {
		return prefs(context).getString(KEY_LICENSE_RAW, null)
	}

	fun clear(context: Context) {
		prefs(context).edit().remove(KEY_LICENSE_RAW).apply()
	}
}
