// Host part: starts the app as a device would, under Robolectric. It starts the server stand-ins on
// 127.0.0.1 with the app's settings pointing at them, installs the device stand-ins, launches
// MainActivity (with -Dhost.apk=<file> as a VIEW intent's data), follows the activities it starts and
// prints which activity shows, its visible texts and the intents it sends out, after the start and
// after each step of -Dhost.steps. The window is saved as target/host/screen.png. README: "Start".
package com.quabelix.host

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.widget.EditText
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import com.quabelix.app.BuildConfig
import com.quabelix.app.MainActivity
import com.quabelix.app.licensing.LicenseRepository
import com.quabelix.stubs.ServerStubs
import java.io.File
import java.nio.file.Path
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VirusTotalKey::class, HeldInstallSession::class, ApkArchives.IncrementalFiles::class, ApkArchives.ParsedSigningInfo::class, ApkArchives.ManifestFlags::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var activity: Activity
    private val sent = mutableListOf<Intent>()

    private fun option(name: String): String? = System.getProperty("host.$name")?.takeIf { it.isNotBlank() }

    @Test
    fun start() {
        FakeAndroidKeyStore.install()
        // -Dhost.offline=true: the licensing server can't be reached (nothing listens on port 9).
        val licensing = ServerStubs.Licensing(0)
        System.setProperty("quabelix.licensing.url", if (option("offline") == "true") "http://127.0.0.1:9/" else licensing.baseUrl())
        VirusTotalKey.key = option("virustotalKey")
        val table = Path.of(option("virustotalTable") ?: "stubs/servers/virustotal-table.txt")
        System.setProperty("quabelix.virustotal.url", ServerStubs.VirusTotal(0, VirusTotalKey.key ?: "", table).baseUrl())
        val update = option("updateApk")?.let {
            ServerStubs.Update(0, Path.of(it), option("updateVersionCode")?.toInt() ?: (BuildConfig.VERSION_CODE + 1), "2.8.0", option("forceUpdate") == "true")
        }
        System.setProperty("quabelix.update.url", update?.baseUrl() ?: "http://127.0.0.1:9/")
        // -Dhost.pastActivation=<key>: the state an activation left, the key and its last validation time.
        option("pastActivation")?.let {
            LicenseRepository.saveLicense(context, it, LicenseRepository.detectLicenseType(it))
            LicenseRepository.setLastValidationTime(context, System.currentTimeMillis())
        }
        if (option("deviceOwner") == "true") {
            val dpm = context.getSystemService(DevicePolicyManager::class.java)
            shadowOf(dpm).setDeviceOwner(ComponentName(context, MainActivity::class.java))
        }

        val launch = Intent(context, MainActivity::class.java)
        option("apk")?.let { launch.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(it).absoluteFile)) }
        activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        settle()
        report("start")
        option("steps")?.split(";")?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { step ->
            run(step.substringBefore(":"), step.substringAfter(":"))
            settle()
            report(step)
        }
        saveScreen()
    }

    private fun run(kind: String, arg: String) {
        when (kind) {
            "click" -> Screen.click(arg)
            "type" -> {
                val (label, text) = arg.split("=", limit = 2)
                val field = Screen.views().filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == label }
                if (field != null) field.setText(text) else Screen.type(label, text)
            }
            "clip" -> (context.getSystemService(ClipboardManager::class.java)).setPrimaryClip(ClipData.newPlainText("key", arg))
            "grant" -> shadowOf(activity.application).grantPermissions(arg)
            "qr" -> {
                val analysis = ProcessCameraProvider.getInstance(context).get().boundUseCases.filterIsInstance<ImageAnalysis>().single()
                analysis.analyze(QrFrame(arg))
            }
            "pick" -> {
                val picker = shadowOf(activity).nextStartedActivityForResult ?: error("No file picker is open")
                // No picker screen appears as on a device: the result goes straight back to the
                // activity that asked, as RESULT_OK carrying the given file's URI.
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg).absoluteFile)))
            }
            "install" -> {
                Screen.waitUntil { HeldInstallSession.hasCommitted() }
                // Unlike a device, where the installer decides, the step's argument sets the
                // outcome: success, or failure with the text after failure: as the status message.
                if (arg == "success") HeldInstallSession.finish(PackageInstaller.STATUS_SUCCESS)
                else HeldInstallSession.finish(PackageInstaller.STATUS_FAILURE, arg.substringAfter("failure:", "Install failed"))
            }
            "wait" -> Screen.waitUntil { Screen.shows(arg) }
            else -> error("Unknown step $kind: use click, type, clip, grant, qr, pick, install or wait")
        }
    }

    /** Lets background work finish for a moment, following the app's activities as they start. */
    private fun settle() {
        repeat(40) {
            Screen.idle()
            while (true) {
                val next = shadowOf(activity).nextStartedActivity ?: break
                val target = next.component?.className
                // Unlike Android, which would open any started activity, only activities whose
                // class name starts with com.quabelix.app are built here and become the shown
                // activity; intents with no component or for other apps are kept in sent for
                // report and never launched.
                if (target == null || !target.startsWith("com.quabelix.app")) {
                    sent += next
                    continue
                }
                @Suppress("UNCHECKED_CAST")
                activity = Robolectric.buildActivity(Class.forName(target) as Class<Activity>, next).setup().get()
            }
            Thread.sleep(50)
        }
    }

    private fun report(title: String) {
        println("== $title")
        println("Activity: ${activity.javaClass.simpleName}")
        Screen.texts().distinct().forEach { println("  $it") }
        sent.forEach { println("Sent: ${it.action} ${it.data ?: ""} ${it.type ?: ""}") }
        sent.clear()
    }

    private fun saveScreen() {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/host/screen.png").absoluteFile.also { it.parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window: $file")
    }
}
