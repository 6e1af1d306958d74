package com.quabelix.app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.quabelix.app.licensing.ActivationActivity
import com.quabelix.app.licensing.LicenseRepository
import com.quabelix.app.licensing.LicenseValidationWorker
import com.quabelix.host.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LicensingTest : AppTest() {
    private fun workerStates() = WorkManager.getInstance(context)
        .getWorkInfosForUniqueWork(LicenseValidationWorker.WORK_NAME).get().map { it.state }

    @Test
    fun startWithoutKeyOpensActivation() {
        val shown = start()
        assertTrue(shown is ActivationActivity)
        assertTrue(Screen.texts().toString(), Screen.shows("Activate QuabeLix"))
    }

    @Test
    fun recentKeyWithServerUnreachableOpensMainScreenAndSchedulesWorker() {
        pastActivation()
        System.setProperty("quabelix.licensing.url", UNREACHABLE)
        val shown = start()
        assertTrue(shown is MainActivity)
        Screen.waitUntil { Screen.shows("License active") }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workerStates())
    }

    @Test
    fun refusedKeyIsClearedAndSentToActivation() {
        pastActivation()
        val shown = start()
        assertTrue(shown is ActivationActivity)
        assertNull(LicenseRepository.loadLicense(context))
    }
}
