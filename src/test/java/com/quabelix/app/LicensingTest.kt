package com.quabelix.app

import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.quabelix.app.licensing.ActivationActivity
import com.quabelix.app.licensing.LicenseRepository
import com.quabelix.app.licensing.LicenseValidationWorker
import com.quabelix.app.models.LicenseStatus
import com.quabelix.app.ui.maybeFormatLicenseInput
import com.quabelix.host.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LicensingTest : AppTest() {
    /**
     * Maps every WorkInfo under the worker's unique name to its state; one ENQUEUED or CANCELLED
     * entry shows whether schedule or cancel ran last.
     */
    private fun workerStates() = WorkManager.getInstance(context)
        .getWorkInfosForUniqueWork(LicenseValidationWorker.WORK_NAME).get().map { it.state }

    /**
     * The app reads its licensing URL from this system property, so setting it to UNREACHABLE cuts
     * the server off.
     */
    private fun offline() = System.setProperty("quabelix.licensing.url", UNREACHABLE)
    /**
     * 8 × 86,400,000 ms puts the last validation eight days back, which the tests expect to be too
     * old to admit without the server.
     */
    private fun staleActivation() = pastActivation(validatedAt = System.currentTimeMillis() - 8 * 86_400_000L)
    /**
     * Calls doWork directly under runBlocking, outside WorkManager's scheduling, so the returned
     * Result can be compared.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<LicenseValidationWorker>(context).build().doWork() }

    @Test
    fun startWithoutKeyOpensActivation() {
        assertTrue(start() is ActivationActivity)
        assertTrue(Screen.texts().toString(), Screen.shows("Activate QuabeLix"))
    }

    @Test
    fun recentKeyWithServerUnreachableOpensMainScreenAndSchedulesWorker() {
        pastActivation()
        offline()
        // The key's recent validation lets the main screen open even though the server cannot be
        // reached; one periodic check is then queued.
        assertTrue(start() is MainActivity)
        Screen.waitUntil { Screen.shows("License active") }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workerStates())
    }

    /** A refused key is cleared and its worker cancelled; a stale key with the server unreachable is not admitted. */
    @Test
    fun refusedOrStaleKeyOpensActivation() {
        pastActivation()
        LicenseValidationWorker.schedule(context)
        assertTrue(start() is ActivationActivity)
        assertNull(LicenseRepository.loadLicense(context))
        assertEquals(listOf(WorkInfo.State.CANCELLED), workerStates())
        // Stale and offline: neither the server nor the recent validation can admit the key.
        staleActivation()
        offline()
        assertTrue(start() is ActivationActivity)
    }

    @Test
    fun mainScreenLicenseClearedAndResubmitted() {
        pastActivation()
        offline()
        start()
        Screen.waitUntil { Screen.shows("License active") }
        Screen.click("Settings")
        // Clearing from Settings deletes the stored key and cancels the worker, as the two asserts
        // below check.
        Screen.click("Clear license")
        Screen.waitUntil { Screen.shows("No valid license") }
        assertNull(LicenseRepository.loadLicense(context))
        assertEquals(listOf(WorkInfo.State.CANCELLED), workerStates())
        Screen.click("Advanced options")
        // Without a license, Scan shows the activation prompt instead of scanning.
        Screen.click("Scan")
        Screen.waitUntil { Screen.shows("Activate your QuabeLix license to scan APKs.") }
        // Lowercase input without dashes is shown uppercased in groups of four.
        Screen.type("License key", "qblx7k2m9p4rt6wz")
        assertTrue(Screen.shows("QBLX-7K2M-9P4R-T6WZ"))
        System.setProperty("quabelix.licensing.url", licensing.baseUrl())
        Screen.click("Activate License")
        Screen.waitUntil { Screen.shows("License rejected: License key not recognized") }
    }

    /** The rules the main screen's licence field and its cached status rest on. */
    @Test
    fun licenseInputFormatAndCachedStatus() {
        // After the dash is dropped and the text uppercased, input past sixteen characters is cut
        // to four groups of four: the trailing 99 is lost.
        assertEquals("QBLX-7K2M-9P4R-T6WZ", maybeFormatLicenseInput("qblx-7k2m9p4rt6wz99"))
        // JSON-looking text and a dotted token are returned exactly as typed.
        listOf("""{"key":"ab-cd"}""", "eyJh.eyJz.c2ln").forEach { assertEquals(it, maybeFormatLicenseInput(it)) }
        fun cached() = LicenseRepository.getCachedLicense(context)?.status
        // No stored key gives null; a recent validation then gives VALID, a stale one UNVERIFIED,
        // and a JWT that does not parse INVALID.
        assertNull(cached())
        pastActivation()
        assertEquals(LicenseStatus.VALID, cached())
        staleActivation()
        assertEquals(LicenseStatus.UNVERIFIED, cached())
        LicenseRepository.saveLicense(context, "not.a.jwt", LicenseRepository.LicenseType.JWT)
        assertEquals(LicenseStatus.INVALID, cached())
    }

    /** Job 13: the periodic check clears a refused licence and keeps one it cannot check. */
    @Test
    fun workerClearsRefusedLicenseAndKeepsItOffline() {
        pastActivation()
        assertEquals(Result.failure(), runWorker())
        assertNull(LicenseRepository.loadLicense(context))
        staleActivation()
        offline()
        // Offline, the worker succeeds and leaves even a stale key stored, the same key
        // pastActivation saved.
        assertEquals(Result.success(), runWorker())
        assertEquals("QBLX-7K2M-9P4R-T6WZ", LicenseRepository.loadLicense(context))
    }
}
