/*
 * Drives the APK screen through Screen clicks, using main, pick, apk and see from ApkScreenTest.
 * One test checks the Mini Lab report on a risky sample. Another tracks signer lineage between two
 * samples that share a package name. Installing is covered two ways: as a plain VIEW hand-off to
 * the system installer, and as device owner through HeldInstallSession, where the test itself
 * decides when and how each session ends.
 */
package com.quabelix.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import com.quabelix.host.HeldInstallSession
import com.quabelix.host.Screen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LabInstallTest : ApkScreenTest() {
    @Test
    fun miniLabReportsRiskyApkFindings() {
        main().pick(apk("risky"), "Package: com.example.risky")
        Screen.click("Advanced options")
        Screen.click("Run Mini Lab")
        // One see call covers findings from the manifest flags, exported components, permission
        // levels, asset names, dex count, native libraries and the signer, so the risky sample
        // must trip all of them.
        see("Mini Lab report", "App marked as debuggable", "Test-only build", "Exported components without permission",
            "Activity:com.example.risky.OpenActivity", "Dangerous: android.permission.READ_SMS",
            "Signature: android.permission.INSTALL_PACKAGES", "Signature-level privileges", "Suspicious asset names",
            "assets/frida-gadget.config", "Multiple DEX files", "3 dex files", "Native libraries: libnative.so",
            "Signature lineage: BASELINE", "Current signer: CN=Sample Developer,O=Sample Apps")
        // After the dialog closes, Show report must bring back the last run's findings without
        // running the lab again.
        Screen.click("Close")
        Screen.click("Show report")
        see("App marked as debuggable")
    }

    @Test
    fun miniLabTracksSignerLineageAcrossRuns() {
        val main = main()
        Screen.click("Advanced options")
        Screen.click("Run Mini Lab")
        // With no APK picked, Mini Lab does not open and says why; the same button is used again
        // once an APK is picked.
        see("Select an APK before opening Mini Lab.")
        main.pick(apk("plain"), "Package: com.example.plain")
        Screen.click("Run Mini Lab")
        // The first run for a package records its signer as the baseline.
        see("No critical issues detected", "Signature lineage: BASELINE")
        Screen.click("Close")
        // The resigned sample keeps com.example.plain but has another certificate, so the second
        // run compares against the stored signer and reports DRIFT with two known signers.
        main.pick(apk("plain-resigned"), "Package: com.example.plain")
        Screen.click("Run Mini Lab")
        see("Signature lineage: DRIFT", "Signing certificate drift detected", "Known signers: 2",
            "Previous signer: CN=Sample Developer")
        // Drift counts as a critical issue, so the all-clear line must not appear alongside it.
        assertFalse(Screen.shows("No critical issues detected"))
    }

    @Test
    fun installHandsTheApkToTheSystemInstaller() {
        val main = main()
        main.pick(apk("plain"), "Plain Sample")
        Screen.click("Install Now")
        see("Confirm installation in the system dialog...")
        // Without device owner the app only hands off: one VIEW intent with the package-archive
        // type and read access to its URI, and no session is committed.
        val sent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("application/vnd.android.package-archive", sent.type)
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertFalse(HeldInstallSession.hasCommitted())
    }

    @Test
    fun deviceOwnerInstallsThroughASessionAndReportsItsOutcome() {
        // Registering MainActivity's component as device owner switches installing to the session
        // path, shown as no prompt under Advanced options.
        shadowOf(context.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(context, MainActivity::class.java))
        // A temporary copy is picked so it can be deleted at the end without touching the shared
        // sample.
        val copy = File.createTempFile("copy", ".apk").apply { writeBytes(apk("plain").readBytes()) }
        val main = main()
        main.pick(copy, "Plain Sample")
        Screen.click("Advanced options")
        see("Device owner: yes, installs without a prompt")
        // Each pass installs the same file again and ends the held session with one status:
        // success, failure showing the message INSTALL_FAILED_X after its prefix, or aborted,
        // shown as cancelled.
        for ((status, shown) in listOf(PackageInstaller.STATUS_SUCCESS to "✓ Installation successful!",
                PackageInstaller.STATUS_FAILURE to "Installation failed: INSTALL_FAILED_X",
                PackageInstaller.STATUS_FAILURE_ABORTED to "Installation cancelled")) {
            Screen.click("Install Now")
            // The session stays open until finish is called, which is why Installing... can be
            // seen in between.
            Screen.waitUntil { HeldInstallSession.hasCommitted() }
            see("Installing...")
            HeldInstallSession.finish(status, "INSTALL_FAILED_X")
            // Install Now showing again means the button comes back after every outcome.
            see(shown, "Install Now")
        }
        copy.delete()
        Screen.click("Install Now")
        // With the file gone, the file-system error is shown and no session is committed.
        see("No such file or directory", "Install Now")
        assertFalse(HeldInstallSession.hasCommitted())
    }
}
