package com.quabelix.app

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import com.quabelix.app.update.UpdateManager
import com.quabelix.app.update.UpdateState
import com.quabelix.host.Screen
import com.quabelix.stubs.ServerStubs
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

private const val TITLE = "Update available: 2.0"

class UpdateTest : AppTest() {
    /**
     * serve rewrites this file, and a test may still change it between the offer and the download.
     */
    private val served = File.createTempFile("update", ".apk").apply { deleteOnExit() }
    private val servers = mutableListOf<ServerStubs.Update>()
    private val prefs get() = context.getSharedPreferences("quabelix_updates", 0)

    @After
    fun stop() = servers.forEach { it.stop() }

    private fun serve(versionCode: Int, force: Boolean = false) {
        apk("plain").copyTo(served, true)
        servers += ServerStubs.Update(0, served.toPath(), versionCode, "2.0", force)
        System.setProperty("quabelix.update.url", servers.last().baseUrl())
    }

    private fun begin(): Activity {
        UpdateManager.dismissUpdate()
        pastActivation()
        System.setProperty("quabelix.licensing.url", UNREACHABLE)
        return start()
    }

    /**
     * Returns the started activity once the 2.0 dialog title is on screen.
     */
    private fun offered() = begin().also { Screen.waitUntil { Screen.shows(TITLE) } }

    private fun state() = UpdateManager.updateState.value

    @Test
    fun startOffersUpdateThatDownloadsAndOpensInstaller() {
        // Version code 20 is offered as new, while 19 in checkFromSettingsIsForced counts as the
        // latest version.
        serve(20)
        val main = offered()
        assertTrue(Screen.shows("Faster APK parsing"))
        Screen.click("Download")
        Screen.waitUntil { Screen.shows("Download complete.") }
        Screen.click("Install")
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI whose bytes equal the served file, so the download
        // reached it unchanged.
        assertArrayEquals(served.readBytes(), context.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    /** The start check runs once per interval; Later keeps that version from being offered again. */
    @Test
    fun startCheckIsThrottledAndLaterRemembersTheVersion() {
        serve(20)
        offered()
        Screen.click("Later")
        assertFalse(Screen.shows(TITLE))
        start()
        // Two License active texts mean the second start has drawn; the throttle keeps the state
        // Idle.
        Screen.waitUntil { Screen.texts().count { it == "License active" } == 2 }
        assertEquals(UpdateState.Idle, state())
        // Removing last_check lifts the throttle, so the next start reaches Available, yet the
        // version remembered by Later keeps the dialog closed.
        prefs.edit().remove("last_check").commit()
        start()
        Screen.waitUntil { state() is UpdateState.Available }
        Screen.idle()
        assertFalse(Screen.shows(TITLE))
    }

    /** Even a dismissed version comes back when forced, without Later, and back doesn't close it. */
    @Test
    fun forceUpdateCannotBeDismissed() {
        // Version 20 is marked dismissed before it is served; force must override that.
        prefs.edit().putInt("dismissed_version", 20).commit()
        serve(20, force = true)
        offered()
        assertTrue(Screen.shows("This update is required"))
        assertFalse(Screen.shows("Later"))
        val dialog = Screen.roots().last()
        // A full back press, down then up, goes to the dialog's root; the title still showing
        // means back cannot close it.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { dialog.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        Screen.idle()
        assertTrue(Screen.shows(TITLE))
    }

    @Test
    fun downloadNotMatchingPublishedSha256IsRejected() {
        serve(20)
        offered()
        // Changing one byte after the offer makes the file differ from the checksum published when
        // serve ran.
        served.writeBytes(served.readBytes().also { it[100] = it[100].inc() })
        Screen.click("Download")
        Screen.waitUntil { Screen.shows("Checksum mismatch") }
        assertTrue(state() is UpdateState.Error)
        assertFalse(Screen.shows("Download complete."))
        // After a mismatch, no file is left where the downloaded update would be stored.
        assertFalse(File(context.filesDir, "updates/quabelix-20.apk").exists())
    }

    /** Check for updates ignores the throttle: same version -> latest, newer -> the dialog. */
    @Test
    fun checkFromSettingsIsForced() {
        begin()
        Screen.waitUntil { state() is UpdateState.Error }
        serve(19)
        Screen.click("Settings")
        // This manual check runs even though the start check ran moments before; version 19 gives
        // the latest-version message, and 20 then opens the dialog.
        Screen.click("Check for updates")
        Screen.waitUntil { Screen.shows("You're on the latest version!") }
        assertFalse(Screen.shows(TITLE))
        serve(20)
        Screen.click("Check for updates")
        Screen.waitUntil { Screen.shows(TITLE) }
    }
}
