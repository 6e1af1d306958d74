/*
 * Covers behaviour of the main and settings screens that needs no APK: the action log written only
 * while its switch is on, the policy links, the first-run warning and the network line. Each test
 * starts through begin, which stores a recent key and makes the licensing server unreachable, so
 * the main screen opens from the cached license alone. Network changes are fed straight to the
 * callbacks the app registered with ConnectivityManager.
 */
package com.quabelix.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.wifi.WifiInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import com.quabelix.app.ui.QuabeLixViewModel
import com.quabelix.app.ui.handleUriSelected
import com.quabelix.app.utils.ActionLogger
import com.quabelix.host.Screen
import org.junit.Assert.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

private const val WARNING = "Before you sideload"

class SettingsNetworkTest : AppTest() {
    /**
     * A recent key plus an unreachable server opens the main screen with the license active,
     * without waiting on any server reply.
     */
    private fun begin() = run {
        pastActivation()
        System.setProperty("quabelix.licensing.url", UNREACHABLE)
        start()
    }

    /**
     * Every started main screen adds one License active text, so waiting for exactly n of them
     * tells when the n-th start has drawn.
     */
    private fun screens(n: Int) = Screen.waitUntil { Screen.texts().count { it == "License active" } == n }

    private fun logging(on: Boolean) {
        // The last node with a toggleable state is taken as the logging switch. It is clicked
        // through its semantics action, then the test waits for the new state, so later clicks
        // happen only after the change took effect.
        val switch = { Screen.nodes().last { SemanticsProperties.ToggleableState in it.config } }
        switch().config[SemanticsActions.OnClick].action!!()
        Screen.waitUntil { switch().config[SemanticsProperties.ToggleableState] == ToggleableState(on) }
    }

    /**
     * Gives null while no log file exists; otherwise each line is cut to its first single-quoted
     * part, so a line holding 'scan APKs' gives scan APKs.
     */
    private fun logged() = ActionLogger.logFile(context).takeIf { it.exists() }?.readLines()
        ?.map { it.substringAfter("'").substringBefore("'") }

    @Test
    fun actionLogGetsLinesOnlyWhileLoggingIsOn() {
        runBlocking { QuabeLixViewModel().handleUriSelected(context, Uri.fromFile(apk("plain"))) }
        begin()
        Screen.click("Settings")
        Screen.click("Clear license")
        Screen.click("Advanced options")
        Screen.waitUntil { Screen.shows("License Required") }
        Screen.click("Scan")
        logging(true)
        Screen.click("License Required")
        logging(false)
        Screen.click("License Required")
        logging(true)
        Screen.click("Scan")
        // Of the four clicks, only the two made with logging on are written, in order: the License
        // Required click as run Mini Lab and the second Scan as scan APKs.
        Screen.waitUntil { logged() == listOf("run Mini Lab", "scan APKs") }
    }

    @Test
    fun policyLinksOpenTheirPages() {
        val main = begin()
        Screen.click("Settings")
        // Each click starts one activity, whose action and data are read back in the order the
        // links were clicked.
        val opened = listOf("Website", "Privacy policy", "Terms of service", "EULA").map {
            Screen.click(it)
            shadowOf(main).nextStartedActivity.let { i -> "${i.action} ${i.data}" }
        }
        val pages = listOf("index", "privacy", "terms", "eula")
        // All four links open as VIEW intents on pages under one base address, differing only in
        // the page name.
        assertEquals(pages.map { "${Intent.ACTION_VIEW} https://www.publisher.example/apps/quabelix/$it.html" }, opened)
    }

    /** Remind me later shows it again next start; I understand ends it. */
    @Test
    fun firstRunWarningShowsUntilUnderstood() {
        begin()
        Screen.waitUntil { Screen.shows(WARNING) }
        Screen.click("Remind me later")
        // Remind me later hides the warning for this start only.
        assertFalse(Screen.shows(WARNING))
        start()
        // Waiting for the second screen to draw keeps the warning check from running against the
        // first one.
        screens(2)
        Screen.waitUntil { Screen.shows(WARNING) }
        Screen.click("I understand")
        start()
        screens(3)
        assertFalse(Screen.shows(WARNING))
    }

    /** Offline, cellular, Wi-Fi; its name only with the location permission. */
    @Test
    fun networkLineFollowsTheDefaultNetwork() {
        begin()
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Robolectric supplies a default active network, which the callbacks below report as
        // changed or lost.
        val network = cm.activeNetwork!!
        // Sends one change to every registered callback and returns the single Network: line. No
        // transport means onLost; otherwise onCapabilitiesChanged gets capabilities with that
        // transport. The Wi-Fi info always carries the SSID, but the expected lines show it only
        // after the permission grant.
        fun line(transport: Int? = null): String {
            val caps = ShadowNetworkCapabilities.newInstance()
            transport?.let { shadowOf(caps).addTransportType(it) }
            shadowOf(caps).setTransportInfo(WifiInfo.Builder().setSsid("Hangar 32".toByteArray()).build())
            shadowOf(cm).networkCallbacks.forEach {
                if (transport == null) it.onLost(network) else it.onCapabilitiesChanged(network, caps)
            }
            Screen.idle()
            return Screen.texts().single { it.startsWith("Network: ") }
        }
        // The grant comes after the first three lines, so only the last Wi-Fi line may show the
        // SSID.
        val lines = listOf(line(), line(TRANSPORT_CELLULAR), line(TRANSPORT_WIFI)) + run {
            shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            line(TRANSPORT_WIFI)
        }
        assertEquals(listOf("Offline", "Cellular", "Wi-Fi", "Hangar 32").map { "Network: $it" }, lines)
    }
}
