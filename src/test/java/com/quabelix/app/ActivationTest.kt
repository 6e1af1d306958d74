package com.quabelix.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.quabelix.app.licensing.ActivationActivity
import com.quabelix.app.licensing.LicenseRepository
import com.quabelix.host.QrFrame
import com.quabelix.host.Screen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ActivationTest : AppTest() {
    private lateinit var a: ActivationActivity
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private val input get() = v<EditText>(R.id.licenseInput)
    private val layout get() = v<TextInputLayout>(R.id.licenseInputLayout)
    private val status get() = v<TextView>(R.id.statusText)
    private val camera get() = v<View>(R.id.cameraPreviewCard)
    private fun color(id: Int) = ContextCompat.getColor(context, id)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun bound() = ProcessCameraProvider.getInstance(context).get().boundUseCases

    private fun open() {
        a = start() as ActivationActivity
    }

    private fun activate(key: String? = null): String {
        key?.let { input.setText(it) }
        Screen.click("Activate")
        Screen.waitUntil { v<View>(R.id.activateButton).isEnabled }
        return status.text.toString()
    }

    /** Answers the camera permission request Scan QR made. */
    private fun answerCamera(result: Int) {
        val request = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        @Suppress("DEPRECATION")
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        Screen.idle()
    }

    /** Shows [content] as a QR code to the open camera; returns the status once activation ends. */
    private fun scan(content: String): String {
        val frame = QrFrame(content)
        bound().filterIsInstance<ImageAnalysis>().single().analyze(frame)
        Screen.waitUntil { frame.closed && !camera.isShown && v<View>(R.id.activateButton).isEnabled }
        return status.text.toString()
    }

    @Test
    fun typedKeyIsFormattedAndRefused() {
        open()
        "qblx7k2m9p4rt6wz99".forEach { input.append("$it") }
        assertEquals("QBLX-7K2M-9P4R-T6WZ", input.text.toString())
        assertEquals("Activation failed: License key not recognized", activate())
        assertEquals(color(R.color.error_color), status.currentTextColor)
        assertNull(LicenseRepository.loadLicense(context))
    }

    @Test
    fun blankPasteShortCodeAndUnreachableServer() {
        open()
        Screen.click("Activate")
        assertEquals("Please enter a license key", layout.error)
        Screen.click("Paste")
        assertEquals("Clipboard is empty", toast())
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "abcd1234efgh5678xyz"))
        Screen.click("Paste")
        assertEquals("ABCD-1234-EFGH-5678", input.text.toString())
        assertNull(layout.error)
        assertEquals("Activation failed: License not found for code: ABC1-23XY-Z", activate("abc123xyz"))
        System.setProperty("quabelix.licensing.url", UNREACHABLE)
        assertTrue(activate("QBLX7K2M9P4RT6WZ").startsWith("Network error"))
        assertEquals(color(R.color.warning_color), status.currentTextColor)
        assertEquals(context.getString(R.string.validation_network_error), toast())
    }

    @Test
    fun scannedQrCodeIsActivated() {
        open()
        Screen.click("Scan QR")
        answerCamera(PERMISSION_GRANTED)
        assertTrue(camera.isShown && v<View>(R.id.closeCameraButton).isShown)
        assertFalse(layout.isShown || v<View>(R.id.activateButton).isShown)
        assertEquals("Activation failed: License key not recognized", scan("""{"code":"QBLX-7K2M-9P4R-T6WZ"}"""))
        assertEquals("QBLX-7K2M-9P4R-T6WZ", input.text.toString())
        assertTrue(layout.isShown && bound().isEmpty())
    }

    /** Denied camera; Close; the key from a URL and from raw content. */
    @Test
    fun qrDeniedCloseUrlAndRawContent() {
        open()
        Screen.click("Scan QR")
        answerCamera(PERMISSION_DENIED)
        assertEquals(context.getString(R.string.camera_permission_denied), toast())
        assertFalse(camera.isShown)
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        Screen.click("Scan QR")
        assertTrue(camera.isShown)
        Screen.click("Close")
        assertTrue(layout.isShown && !camera.isShown && bound().isEmpty())
        Screen.click("Scan QR")
        assertEquals("Activation failed: License not found for code: abcd-1234-efgh-5678",
            scan("https://quabelix.com/activate?license=abcd-1234-efgh-5678"))
        assertEquals("ABCD-1234-EFGH-5678", input.text.toString())
        Screen.click("Scan QR")
        assertEquals("Activation failed: License key not recognized", scan(" WXYZ-9876-LKJH-5432 "))
        assertEquals("WXYZ-9876-LKJH-5432", input.text.toString())
    }
}
