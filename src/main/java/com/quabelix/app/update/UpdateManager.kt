package com.quabelix.app.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.quabelix.app.BuildConfig
import com.quabelix.app.network.RetrofitInstance
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks the update server for a newer build, downloads and verifies it, and hands it to the
 * installer. The system property quabelix.update.url replaces the server's base URL.
 */
object UpdateManager {
    private const val BASE_URL = "https://updates.publisher.example/"
    private const val PREFS_NAME = "quabelix_updates"
    private const val KEY_LAST_CHECK = "last_check"
    private const val KEY_DISMISSED_VERSION = "dismissed_version"
    private const val CHECK_INTERVAL_MS = 12 * 60 * 60 * 1000L

    private val httpClient = OkHttpClient()

    private val _updateState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val updateState: StateFlow<UpdateState> = _updateState.asStateFlow()

    private val api: UpdateApiService
        get() = RetrofitInstance.create(UpdateApiService::class.java, System.getProperty("quabelix.update.url") ?: BASE_URL)

    /**
     * The same check as [checkForUpdate], at most once per interval. A version the user dismissed
     * is not offered again unless it is a force update.
     */
    suspend fun checkForUpdateIfNeeded(context: Context): UpdateInfo? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (now - prefs.getLong(KEY_LAST_CHECK, 0L) < CHECK_INTERVAL_MS) return null
        prefs.edit().putLong(KEY_LAST_CHECK, now).apply()

        val info = checkForUpdate(context) ?: return null
        if (info.versionCode == prefs.getInt(KEY_DISMISSED_VERSION, -1) && !isForceUpdate(info)) return null
        return info
    }

    /** Returns the server's build when it is newer than this one, else null. */
    suspend fun checkForUpdate(context: Context): UpdateInfo? {
        _updateState.value = UpdateState.Checking
        return try {
            val response = api.checkForUpdate()
            val info = response.body()
            when {
                !response.isSuccessful || info == null -> {
                    _updateState.value = UpdateState.Error("Update check failed (${response.code()})")
                    null
                }
                info.versionCode > BuildConfig.VERSION_CODE -> {
                    _updateState.value = UpdateState.Available(info)
                    info
                }
                else -> {
                    _updateState.value = UpdateState.UpToDate
                    null
                }
            }
        } catch (e: Exception) {
            _updateState.value = UpdateState.Error(e.message ?: "Update check failed")
            null
        }
    }

    fun isForceUpdate(info: UpdateInfo): Boolean =
        info.forceUpdate || (info.minSupportedVersion?.let { BuildConfig.VERSION_CODE < it } ?: false)

    /** Downloads into the app's files and checks the size and SHA-256 that version.json gives. */
    suspend fun downloadUpdate(context: Context, info: UpdateInfo) = withContext(Dispatchers.IO) {
        val file = File(File(context.filesDir, "updates").apply { mkdirs() }, "quabelix-${info.versionCode}.apk")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            httpClient.newCall(Request.Builder().url(info.apkUrl).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Download failed (${response.code})")
                val body = response.body ?: throw IOException("Download failed: empty response")
                val total = body.contentLength().takeIf { it > 0 } ?: info.apkSizeBytes ?: -1L
                var downloaded = 0L
                _updateState.value = UpdateState.Downloading(0, total, 0)
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            downloaded += read
                            val progress = if (total > 0) (downloaded * 100 / total).toInt() else 0
                            _updateState.value = UpdateState.Downloading(progress, total, downloaded)
                        }
                    }
                }
            }
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            if (info.apkSizeBytes != null && file.length() != info.apkSizeBytes) {
                throw IOException("Size mismatch: expected ${info.apkSizeBytes} bytes, got ${file.length()}")
            }
            if (info.sha256 != null && !info.sha256.equals(sha256, ignoreCase = true)) {
                throw IOException("Checksum mismatch: the download does not match the published SHA-256")
            }
            _updateState.value = UpdateState.ReadyToInstall(file.absolutePath, info)
        } catch (e: Exception) {
            file.delete()
            _updateState.value = UpdateState.Error(e.message ?: "Download failed")
        }
    }

    /** Opens the system installer for the downloaded APK through the app's FileProvider. */
    fun installUpdate(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun dismissVersion(context: Context, versionCode: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_DISMISSED_VERSION, versionCode)
            .apply()
        dismissUpdate()
    }

    fun dismissUpdate() {
        _updateState.value = UpdateState.Idle
    }
}
