/*
 * Records, for each package, the signing profiles seen for it, newest first, as JSON under a
 * per-package key. The first sighting for a package becomes BASELINE. A hash already in the list
 * is a MATCH and moves to the front. An unseen hash is DRIFT and is prepended, with the list
 * capped at five. Each result carries the previous front profile, the current profile and a copy
 * of the updated list.
 */
package com.quabelix.app.data

import android.content.Context
import android.content.SharedPreferences
import com.quabelix.app.models.lab.SignatureLineageResult
import com.quabelix.app.models.lab.SignatureLineageStatus
import com.quabelix.app.models.lab.SignatureProfile
import org.json.JSONArray
import org.json.JSONObject

internal object SignatureLineageStore {
	private const val PREFS_NAME = "quabelix_signature_lineage"
	private const val KEY_PREFIX = "lineage_"
	/**
	 * Only DRIFT trims the list to this cap; a MATCH reorders it without growing it.
	 */
	private const val MAX_PROFILES = 5

	fun track(
		context: Context,
		packageName: String,
		profile: SignatureProfile
	): SignatureLineageResult {
		val prefs = prefs(context)
		val existing = readRecord(prefs, packageName)
		// An unreadable or empty record is treated like no record, so corrupt JSON resets the
		// lineage to this profile.
		if (existing == null || existing.signers.isEmpty()) {
			val record = SignatureLineageRecord(packageName, mutableListOf(profile))
			writeRecord(prefs, record)
			return SignatureLineageResult(SignatureLineageStatus.BASELINE, null, profile, record.signers.toList())
		}

		// This is the front entry before this call, and it is reported as the previous profile for
		// both MATCH and DRIFT.
		val latest = existing.signers.first()
		val existingIndex = existing.signers.indexOfFirst { it.signatureHash == profile.signatureHash }
		val updated = existing.signers.toMutableList()
		// On a match the stored profile is moved to the front and reported as current
		var current = profile
		val status = if (existingIndex >= 0) {
			val match = updated.removeAt(existingIndex)
			updated.add(0, match)
			current = match
			SignatureLineageStatus.MATCH
		} else {
			updated.add(0, profile)
			// For example, with five stored, a new hash makes six after prepending, and the last
			// and oldest entry is dropped.
			while (updated.size > MAX_PROFILES) {
				updated.removeAt(updated.lastIndex)
			}
			SignatureLineageStatus.DRIFT
		}
		writeRecord(prefs, SignatureLineageRecord(packageName, updated))
		return SignatureLineageResult(status, latest, current, updated.toList())
	}

	private fun readRecord(prefs: SharedPreferences, packageName: String): SignatureLineageRecord? {
		val raw = prefs.getString("$KEY_PREFIX$packageName", null) ?: return null
		// Any parse failure, including an entry without "hash", yields null instead of throwing.
		return runCatching {
			val json = JSONObject(raw)
			val signersArray = json.optJSONArray("signers") ?: JSONArray()
			val signers = mutableListOf<SignatureProfile>()
			for (index in 0 until signersArray.length()) {
				val entry = signersArray.getJSONObject(index)
				signers.add(entry.toSignatureProfile())
			}
			SignatureLineageRecord(packageName, signers)
		}.getOrNull()
	}

	private fun writeRecord(prefs: SharedPreferences, record: SignatureLineageRecord) {
		val json = JSONObject()
		json.put("package", record.packageName)
		val array = JSONArray()
		record.signers.forEach { array.put(it.toJson()) }
		json.put("signers", array)
		prefs.edit().putString("$KEY_PREFIX${record.packageName}", json.toString()).apply()
	}

	private fun SignatureProfile.toJson(): JSONObject {
		val json = JSONObject()
		json.put("hash", signatureHash)
		issuer?.let { json.put("issuer", it) }
		subject?.let { json.put("subject", it) }
		notBeforeEpochMillis?.let { json.put("notBefore", it) }
		notAfterEpochMillis?.let { json.put("notAfter", it) }
		return json
	}

	private fun JSONObject.toSignatureProfile(): SignatureProfile {
		// Optional fields are restored only when their key exists, so absent values come back as
		// null rather than an empty string or zero. This mirrors toJson, which omits null fields.
		return SignatureProfile(
			signatureHash = getString("hash"),
			issuer = optString("issuer").takeIf { has("issuer") },
			subject = optString("subject").takeIf { has("subject") },
			notBeforeEpochMillis = optLong("notBefore").takeIf { has("notBefore") },
			notAfterEpochMillis = optLong("notAfter").takeIf { has("notAfter") }
		)
	}

	private fun prefs(context: Context): SharedPreferences {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
	}

	private data class SignatureLineageRecord(
		val packageName: String,
		val signers: List<SignatureProfile>
	)
}
