/*
 * Lets the user enter a license key by typing, pasting from the clipboard or scanning a QR code,
 * then validates it and opens MainActivity when it is accepted. Typed and pasted text passes
 * through a watcher that reshapes it into dash-separated groups of four. A scan starts CameraX
 * with a preview and an analyzer on a background executor; ZXing decodes each frame, and the first
 * decoded text is reduced to a key by parseQrContent and handed to activateLicense on the UI
 * thread. activateLicense runs LicenseValidator on the IO dispatcher, locks the controls while it
 * waits, and on a Valid result saves the key through LicenseRepository before navigating.
 */
package com.quabelix.app.licensing

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.quabelix.app.MainActivity
import com.quabelix.app.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ActivationActivity : AppCompatActivity() {

    private lateinit var licenseInputLayout: TextInputLayout
    private lateinit var licenseInput: TextInputEditText
    private lateinit var pasteButton: MaterialButton
    private lateinit var scanQrButton: MaterialButton
    private lateinit var activateButton: MaterialButton
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var statusText: TextView

    private lateinit var cameraPreviewCard: CardView
    private lateinit var cameraPreview: PreviewView
    private lateinit var closeCameraButton: MaterialButton

    /**
     * Set only once the provider future completes in startCamera, so it stays null until the first
     * scan has bound the camera.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * A new single-thread executor is created on every startCamera call, and stopCamera shuts it
     * down and clears this field; image analysis runs on it.
     */
    private var cameraExecutor: ExecutorService? = null
    /**
     * One reader is reused for every frame the analyzer delivers.
     */
    private val qrCodeReader = MultiFormatReader()

    /**
     * Registered as a field initializer, because an activity may only register for results before
     * it is started; a granted permission opens the camera straight away.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            startCamera()
        } else {
            Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ActivationActivity::class.java)
            // Clearing the task leaves this activity as the only one in a new task, so Back cannot
            // return to screens that came before activation.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        initViews()
        setupLicenseInputFormatter()
        setupClickListeners()

        LicenseRepository.migrateFromLegacyStore(this)
    }

    private fun initViews() {
        licenseInputLayout = findViewById(R.id.licenseInputLayout)
        licenseInput = findViewById(R.id.licenseInput)
        pasteButton = findViewById(R.id.pasteButton)
        scanQrButton = findViewById(R.id.scanQrButton)
        activateButton = findViewById(R.id.activateButton)
        loadingIndicator = findViewById(R.id.loadingIndicator)
        statusText = findViewById(R.id.statusText)
        cameraPreviewCard = findViewById(R.id.cameraPreviewCard)
        cameraPreview = findViewById(R.id.cameraPreview)
        closeCameraButton = findViewById(R.id.closeCameraButton)
    }

    private fun setupLicenseInputFormatter() {
        // Caps the field at 19 characters, which is four groups of four plus three dashes.
        licenseInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(19))
        // Normalizes input to upper-case alphanumerics grouped as XXXX-XXXX-XXXX-XXXX
        licenseInput.addTextChangedListener(object : TextWatcher {
            // Replacing the text inside afterTextChanged fires the watcher again; this flag makes
            // that nested call return at once instead of recursing.
            private var isFormatting = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isFormatting || s == null) return

                isFormatting = true

                val input: String = s.toString().uppercase()
                val cleaned: String = input.replace(Regex("[^A-Z0-9]"), "")
                val formatted = StringBuilder()

                for (i in cleaned.indices) {
                    // A dash goes before every fourth character once the limit is not yet reached.
                    // For example, "abcd1234efgh5678x" becomes "ABCD1234EFGH5678X" after cleaning
                    // and then "ABCD-1234-EFGH-5678"; at the seventeenth character the builder
                    // already holds 19 characters, so neither a dash nor the X is added.
                    if (i > 0 && i % 4 == 0 && formatted.length < 19) {
                        formatted.append('-')
                    }
                    if (formatted.length < 19) {
                        formatted.append(cleaned[i])
                    }
                }

                // Rewriting only when the result differs avoids a needless edit, which would also
                // move the cursor.
                if (formatted.toString() != s.toString()) {
                    s.replace(0, s.length, formatted.toString())
                }

                isFormatting = false
            }
        })
    }

    private fun setupClickListeners() {
        pasteButton.setOnClickListener {
            pasteFromClipboard()
        }

        scanQrButton.setOnClickListener {
            requestCameraPermission()
        }

        activateButton.setOnClickListener {
            // The key is sent exactly as the field shows it, dashes included; blank input sets a
            // field error instead of calling the validator.
            val licenseKey: String = licenseInput.text?.toString()?.trim() ?: ""
            if (licenseKey.isNotEmpty()) {
                activateLicense(licenseKey)
            } else {
                licenseInputLayout.error = "Please enter a license key"
            }
        }

        closeCameraButton.setOnClickListener {
            stopCamera()
        }
    }

    private fun pasteFromClipboard() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip

        if (clip != null && clip.itemCount > 0) {
            // Only the first clip item is used; a non-text item gives an empty string, which still
            // replaces the field and then goes through the formatter.
            val text = clip.getItemAt(0).text?.toString() ?: ""
            licenseInput.setText(text)
            licenseInputLayout.error = null
        } else {
            Toast.makeText(this, "Clipboard is empty", Toast.LENGTH_SHORT).show()
        }
    }

    private fun requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startCamera() {
        // The camera UI switches over at once below, while binding waits for the provider future,
        // whose listener runs on the main thread.
        cameraExecutor = Executors.newSingleThreadExecutor()
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            bindCameraPreview()
        }, ContextCompat.getMainExecutor(this))

        cameraPreviewCard.visibility = View.VISIBLE
        closeCameraButton.visibility = View.VISIBLE
        licenseInputLayout.visibility = View.GONE
        pasteButton.visibility = View.GONE
        scanQrButton.visibility = View.GONE
        activateButton.visibility = View.GONE
    }

    private fun bindCameraPreview() {
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(cameraPreview.surfaceProvider)

        // Keeping only the latest frame drops frames that arrive while the analyzer is still
        // decoding, so decoding never builds a backlog.
        val imageAnalysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        // Relies on startCamera having assigned cameraExecutor before this listener runs.
        imageAnalysis.setAnalyzer(cameraExecutor!!) { imageProxy ->
            processQrCode(imageProxy)
        }

        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        try {
            // Unbinding first keeps repeated scans from adding use cases on top of those already
            // bound to this lifecycle.
            cameraProvider?.unbindAll()
            cameraProvider?.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)
        } catch (e: Exception) {
            Toast.makeText(this, "Failed to start camera: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun processQrCode(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            // Every ImageProxy must be closed, including frames with no image, or CameraX stops
            // delivering new ones.
            imageProxy.close()
            return
        }

        // Luminance comes from the Y plane only
        val buffer = mediaImage.planes[0].buffer
        val planeBytes = ByteArray(buffer.remaining())
        buffer.get(planeBytes)

        // The plane bytes are read as a width by height luminance grid, cropped to the full frame
        // and not mirrored.
        val source = PlanarYUVLuminanceSource(
            planeBytes,
            mediaImage.width,
            mediaImage.height,
            0, 0,
            mediaImage.width,
            mediaImage.height,
            false
        )

        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))

        try {
            // decode throws when a frame holds no readable code; such a frame is ignored and the
            // next one is tried.
            val result = qrCodeReader.decode(binaryBitmap)
            val rawContent = result.text

            val licenseKey = parseQrContent(rawContent)

            // The analyzer runs on cameraExecutor, so view changes and the activation call must be
            // posted to the main thread. The parsed key is validated directly, not whatever the
            // field's watcher leaves in the input.
            runOnUiThread {
                stopCamera()
                licenseInput.setText(licenseKey)
                activateLicense(licenseKey)
            }
        } catch (e: Exception) {
        } finally {
            imageProxy.close()
        }
    }

    // Accepts a JSON object, a URL with the key as query parameter or last path segment, or the raw key
    private fun parseQrContent(content: String): String {
        val trimmed = content.trim()

        if (trimmed.startsWith("{")) {
            try {
                val json = JSONObject(trimmed)
                // Keys are tried in a fixed order and blank values are skipped; for {"code":"
                // ","key":"AB12"} the result is "AB12".
                val code = json.optString("code", "")
                    .takeIf { it.isNotBlank() }
                    ?: json.optString("license", "")
                        .takeIf { it.isNotBlank() }
                    ?: json.optString("licenseKey", "")
                        .takeIf { it.isNotBlank() }
                    ?: json.optString("license_key", "")
                        .takeIf { it.isNotBlank() }
                    ?: json.optString("key", "")
                        .takeIf { it.isNotBlank() }
                    ?: json.optString("jwt", "")
                        .takeIf { it.isNotBlank() }
                    ?: json.optString("token", "")
                        .takeIf { it.isNotBlank() }

                if (!code.isNullOrBlank()) {
                    Log.d("ActivationActivity", "Extracted license from JSON (${code.length} chars)")
                    return code
                }
            } catch (e: Exception) {
                // Invalid JSON is not an error here: the content falls through to the URL check
                // and finally to the raw text.
                Log.w("ActivationActivity", "Failed to parse QR as JSON: ${e.message}")
            }
        }

        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            try {
                val uri = Uri.parse(trimmed)
                // Query parameters use the same priority order as the JSON keys.
                val code = uri.getQueryParameter("code")
                    ?: uri.getQueryParameter("license")
                    ?: uri.getQueryParameter("licenseKey")
                    ?: uri.getQueryParameter("license_key")
                    ?: uri.getQueryParameter("key")
                    ?: uri.getQueryParameter("jwt")
                    ?: uri.getQueryParameter("token")

                if (!code.isNullOrBlank()) {
                    Log.d("ActivationActivity", "Extracted license from URL (${code.length} chars)")
                    return code
                }

                val pathSegment = uri.lastPathSegment
                // A last path segment shorter than six characters is not taken as a key; the whole
                // trimmed URL is returned below instead. For a URL ending in the segment ABCD1234
                // with no matching parameter, ABCD1234 is returned.
                if (!pathSegment.isNullOrBlank() && pathSegment.length >= 6) {
                    Log.d("ActivationActivity", "Using URL path segment as license (${pathSegment.length} chars)")
                    return pathSegment
                }
            } catch (e: Exception) {
                Log.w("ActivationActivity", "Failed to parse QR as URL: ${e.message}")
            }
        }

        Log.d("ActivationActivity", "Using raw QR content as license (${trimmed.length} chars)")
        return trimmed
    }

    private fun stopCamera() {
        cameraProvider?.unbindAll()
        // Shutting down lets the analyzer finish its current task and stops it from taking new
        // ones; a later scan creates a fresh executor.
        cameraExecutor?.shutdown()
        cameraExecutor = null

        cameraPreviewCard.visibility = View.GONE
        closeCameraButton.visibility = View.GONE
        licenseInputLayout.visibility = View.VISIBLE
        pasteButton.visibility = View.VISIBLE
        scanQrButton.visibility = View.VISIBLE
        activateButton.visibility = View.VISIBLE
    }

    private fun activateLicense(licenseKey: String) {
        setLoadingState(true)
        statusText.text = getString(R.string.activation_validating)
        statusText.visibility = View.VISIBLE
        licenseInputLayout.error = null

        lifecycleScope.launch {
            // Validation runs on the IO dispatcher, and execution resumes on the main thread
            // inside lifecycleScope, so the views below are updated there.
            val result: ValidationResult = withContext(Dispatchers.IO) {
                LicenseValidator.validate(this@ActivationActivity, licenseKey)
            }

            setLoadingState(false)

            when (result) {
                is ValidationResult.Valid -> {
                    // The type is derived from the key that was validated and saved with it,
                    // before MainActivity is opened.
                    val type = LicenseRepository.detectLicenseType(licenseKey)
                    LicenseRepository.saveLicense(this@ActivationActivity, licenseKey, type)

                    statusText.text = getString(R.string.activation_success)
                    statusText.setTextColor(ContextCompat.getColor(this@ActivationActivity, R.color.success_color))

                    navigateToMain()
                }
                is ValidationResult.Invalid -> {
                    statusText.text = "${getString(R.string.activation_failed)}: ${result.reason}"
                    statusText.setTextColor(ContextCompat.getColor(this@ActivationActivity, R.color.error_color))
                    licenseInputLayout.error = result.reason
                }
                is ValidationResult.Expired -> {
                    statusText.text = getString(R.string.validation_expired)
                    statusText.setTextColor(ContextCompat.getColor(this@ActivationActivity, R.color.error_color))
                    licenseInputLayout.error = getString(R.string.validation_expired)
                }
                is ValidationResult.NetworkError -> {
                    // A network error shows its message in the status line and a toast but sets no
                    // field error, so the key stays in place and can be retried.
                    statusText.text = result.message
                    statusText.setTextColor(ContextCompat.getColor(this@ActivationActivity, R.color.warning_color))
                    Toast.makeText(this@ActivationActivity, getString(R.string.validation_network_error), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun setLoadingState(loading: Boolean) {
        loadingIndicator.visibility = if (loading) View.VISIBLE else View.GONE
        activateButton.isEnabled = !loading
        // The label is cleared while the spinner shows and restored from the string resource
        // afterwards.
        activateButton.text = if (loading) "" else getString(R.string.activate_button)
        pasteButton.isEnabled = !loading
        scanQrButton.isEnabled = !loading
        // Disabling every input while validating keeps a second activation from starting until the
        // first result arrives.
        licenseInput.isEnabled = !loading
    }

    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        // finish() removes this activity as well, so Back from MainActivity does not return to
        // activation.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers a camera left open when the activity is destroyed; the provider's use cases are
        // tied to this lifecycle through bindToLifecycle.
        cameraExecutor?.shutdown()
    }
}
