package com.quabelix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import com.quabelix.app.licensing.LicenseRepository
import com.quabelix.host.FakeAndroidKeyStore
import com.quabelix.host.HeldInstallSession
import com.quabelix.host.ApkArchives
import com.quabelix.host.Screen
import com.quabelix.host.VirusTotalKey
import com.quabelix.stubs.ServerStubs
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Nothing listens on port 9: the server can't be reached. */
const val UNREACHABLE = "http://127.0.0.1:9/"

/** The device and server stand-ins every test starts from, as the host start sets them up. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VirusTotalKey::class, HeldInstallSession::class, ApkArchives.IncrementalFiles::class, ApkArchives.ParsedSigningInfo::class, ApkArchives.ManifestFlags::class])
abstract class AppTest {
    val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun device() {
        rearmCompose()
        FakeAndroidKeyStore.install()
        VirusTotalKey.key = null
        System.setProperty("quabelix.licensing.url", licensing.baseUrl())
        System.setProperty("quabelix.virustotal.url", UNREACHABLE)
        System.setProperty("quabelix.update.url", UNREACHABLE)
    }

    /** Compose's main dispatcher outlives the test; a post of it dropped at the last test's end would stall it for good. */
    private fun rearmCompose() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
        }
        main.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** The state an activation leaves: the key and the time the server last accepted it. */
    fun pastActivation(key: String = "QBLX-7K2M-9P4R-T6WZ", validatedAt: Long = System.currentTimeMillis()) {
        LicenseRepository.saveLicense(context, key, LicenseRepository.LicenseType.PLAIN_KEY)
        LicenseRepository.setLastValidationTime(context, validatedAt)
    }

    fun apk(name: String) = File("target/test-apks/$name.apk").absoluteFile

    /** Starts MainActivity and follows it to the activity it settles on. */
    fun start(intent: Intent = Intent(context, MainActivity::class.java)): Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        var next: Intent? = null
        Screen.waitUntil {
            next = shadowOf(main).nextStartedActivity
            next != null || Screen.shows("Select APK")
        }
        val target = next?.component?.className ?: return main
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(target) as Class<Activity>, next).setup().get()
    }

    companion object {
        val licensing by lazy { ServerStubs.Licensing(0) }
    }
}
