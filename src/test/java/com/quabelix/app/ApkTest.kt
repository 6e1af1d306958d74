package com.quabelix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.quabelix.host.Screen
import com.quabelix.host.VirusTotalKey
import com.quabelix.stubs.ServerStubs
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The main screen behind the licence check, as a past activation and an unreachable server leave it. */
abstract class ApkScreenTest : AppTest() {
    fun main(intent: Intent = Intent(context, MainActivity::class.java)): Activity {
        pastActivation()
        System.setProperty("quabelix.licensing.url", UNREACHABLE)
        return start(intent).also { Screen.waitUntil { Screen.shows("License active") } }
    }

    fun Activity.pick(file: File, shows: String) {
        Screen.click("Select APK")
        val picker = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        see(shows)
    }

    fun see(vararg texts: String) = Screen.waitUntil { texts.all(Screen::shows) }

    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

class ApkTest : ApkScreenTest() {
    private fun certSha256(key: String) = KeyStore.getInstance("PKCS12").run {
        load(File("build-tools/apks/$key.p12").inputStream(), "quabelix".toCharArray())
        sha256(getCertificate(aliases().nextElement()).encoded)
    }

    @Test
    fun viewIntentFromAnotherAppOpensWithApkSelected() {
        main(Intent(Intent.ACTION_VIEW, Uri.fromFile(apk("plain")), context, MainActivity::class.java))
        see("Plain Sample", "Package: com.example.plain")
    }

    @Test
    fun pickedApkShowsItsDetails() {
        main().pick(apk("plain"), "Plain Sample")
        see("Package: com.example.plain", "Version: 1.2.0 (3)", "Size: ${apk("plain").length()} bytes",
            "SHA-256: ${sha256(apk("plain").readBytes())}", "Certificate SHA-256: ${certSha256("signer")}",
            "Scan this APK with VirusTotal before installing.")
        assertFalse(Screen.shows("Trusted publisher"))
    }

    @Test
    fun pinnedPublisherIsTrustedOnlyWithItsOwnCertificate() {
        System.setProperty("quabelix.virustotal.url", ServerStubs.VirusTotal(0, "k", File.createTempFile("table", ".txt").toPath()).baseUrl())
        VirusTotalKey.key = "k"
        val main = main()
        main.pick(apk("trusted"), "✓ Trusted publisher: examplepublisher")
        see("✓ Trusted app from examplepublisher", "Certificate SHA-256: ${certSha256("examplepublisher")}", "Install ✓ Trusted")
        main.pick(apk("trusted-resigned"), "⚠️ CERTIFICATE MISMATCH: com.examplepublisher.app")
        see("⚠ Signing certificate check failed", "Install Now")
        assertFalse(Screen.shows("Install ✓ Trusted") || Screen.shows("✓ Trusted publisher"))
        Screen.click("Advanced options")
        Screen.click("Scan")
        see("Not in VirusTotal database")
        assertFalse(Screen.shows("scan skipped") || Screen.shows("✓ Trusted publisher"))
        main.pick(apk("lookalike"), "Package: com.quabelixfake.app")
        see("Scan this APK with VirusTotal before installing.")
        assertFalse(Screen.shows("Trusted publisher"))
    }

    @Test
    fun unreadableFileShowsParseErrorAndClearsSelection() {
        val main = main()
        main.pick(apk("plain"), "Package: com.example.plain")
        main.pick(apk("not-an-apk"), "Invalid APK file")
        Screen.click("Advanced options")
        see("Select an APK to analyze it.")
        assertFalse(Screen.shows("Package: com.example.plain"))
    }

    @Test
    fun scanLooksTheApkUpOnVirusTotal() {
        val table = File.createTempFile("table", ".txt").apply { writeText("${sha256(apk("plain").readBytes())} 2 1 60 5 0") }
        System.setProperty("quabelix.virustotal.url", ServerStubs.VirusTotal(0, "k", table.toPath()).baseUrl())
        VirusTotalKey.key = "k"
        main().pick(apk("plain"), "Plain Sample")
        Screen.click("Advanced options")
        Screen.click("Scan")
        see("VirusTotal: 2 malicious, 1 suspicious of 68 engines - Do not sideload this build.",
            "Flagged by VirusTotal engines.", "Malicious 2 · Suspicious 1 · Harmless 5 · Undetected 60")
        table.writeText("${sha256(apk("plain").readBytes())} 0 0 62 8 0")
        Screen.click("Rescan")
        see("VirusTotal: 0 malicious, 0 suspicious of 70 engines - Looks clean.", "Install ✓ Clean")
        table.writeText("")
        Screen.click("Rescan")
        see("Not in VirusTotal database", "Unknown to VirusTotal.")
        assertFalse(Screen.shows("Looks clean"))
        VirusTotalKey.key = "wrong"
        Screen.click("Rescan")
        see("VirusTotal API key rejected.", "The lookup failed.")
    }

    @Test
    fun scanNeedsAKeyAndSkipsTrustedPublishers() {
        main().pick(apk("trusted"), "Example Vault")
        Screen.click("Advanced options")
        Screen.click("Trusted ✓")
        see("Add your VirusTotal API key to res/values/secrets.xml.")
        VirusTotalKey.key = "k"
        Screen.click("Trusted ✓")
        see("Trusted app from examplepublisher - scan skipped", "Trusted publisher: no scan needed.")
    }
}
