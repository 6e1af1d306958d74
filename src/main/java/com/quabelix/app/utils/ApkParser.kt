/*
 * Copies an APK from a content URI into the cache directory, computing its SHA-256 during that one
 * copy, then has the package manager parse the copy for label, package name, version, requested
 * permissions and the SHA-256 of its first signing certificate. The copy must exist before parsing
 * and is deleted once parsing finishes or throws. Copy, read and signature failures are rethrown
 * as ApkParseException with a readable message.
 */
package com.quabelix.app.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.quabelix.app.models.ApkInfo
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

object ApkParser {

    fun parseApk(context: Context, uri: Uri): ApkInfo {
        // Create a temporary file from the URI content
        val tempApk = copyUriToTempFile(context, uri)
        val filePath = tempApk.file.absolutePath

        val packageManager = context.packageManager
        // On API 28 and later, signing certificates come from signingInfo; older releases need the
        // deprecated signatures flag. GET_PERMISSIONS is what fills requestedPermissions.
        val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES) or
                PackageManager.GET_PERMISSIONS

        return try {
            val packageInfo = try {
                packageManager.getPackageArchiveInfo(filePath, flags)
            } catch (e: Exception) {
                throw ApkParseException("Failed to read package archive. The file may be corrupt.")
            }

            if (packageInfo == null) {
                throw ApkParseException("Invalid APK file. Package information is null.")
            }

            // Point the application info at the temporary file so its label can be loaded
            val appInfo = packageInfo.applicationInfo
            appInfo.sourceDir = filePath
            appInfo.publicSourceDir = filePath

            // Get version code based on API level
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode also holds versionCodeMajor in its upper 32 bits; older releases
                // expose only the int code, widened to Long.
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }

            val appName = appInfo.loadLabel(packageManager).toString()

            val packageName = packageInfo.packageName
            val versionName = packageInfo.versionName
            val fileSize = tempApk.file.length()
            // Taken from the copy stream, so the file is not read a second time.
            val fileHash = tempApk.sha256

            val signatureHash = getSignatureHash(packageInfo)
            // requestedPermissions is null when the manifest declares none, which gives an empty
            // list.
            val permissions = packageInfo.requestedPermissions?.toList() ?: emptyList()

            ApkInfo(
                appLabel = appName,
                packageName = packageName,
                versionName = versionName,
                versionCode = versionCode,
                sizeBytes = fileSize,
                sha256 = fileHash,
                signatureHash = signatureHash,
                permissions = permissions
            )

        } finally {
            // Clean up the temporary file
            if (tempApk.file.exists()) {
                // Runs after ApkInfo is built or after any throw, so the cache keeps no copy; the
                // delete result is ignored.
                tempApk.file.delete()
            }
        }
    }

    // Helper to get the SHA256 of an APK's signature
    private fun getSignatureHash(packageInfo: PackageInfo): String {
        // The catch also wraps this method's own ApkParseException, so a missing signer surfaces
        // as "Could not verify signature: No signature found in APK."
        try {
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // signingInfo may be null, which falls through to the no-signature throw below.
                packageInfo.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }

            // Only the first signer is hashed; with two signers, the second does not affect the
            // result.
            val cert = signatures?.firstOrNull()?.toByteArray()
                ?: throw ApkParseException("No signature found in APK.")

            val md = MessageDigest.getInstance("SHA-256")
            // A 32-byte digest becomes 64 lowercase hex characters.
            return md.digest(cert).toHexString()
        } catch (e: Exception) {
            throw ApkParseException("Could not verify signature: ${e.message}")
        }
    }

    // Helper to copy content from a URI to a temporary file AND calculate its SHA256 hash
    private fun copyUriToTempFile(context: Context, uri: Uri): TempApk {
        val tempFile: File
        val digest: MessageDigest
        try {
            tempFile = File.createTempFile("quabelix", ".apk", context.cacheDir)
            digest = MessageDigest.getInstance("SHA-256")
        } catch (e: Exception) {
            throw ApkParseException("Failed to copy file or calculate hash: ${e.message}")
        }

        return try {
            // A null stream throws inside this try, so the catch below rewraps that message under
            // "Failed to copy file or calculate hash".
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var bytesRead: Int
                    // read returns -1 at end of stream; also stores the count so only the filled
                    // part of the buffer is used.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        // Hashing exactly the bytes written makes the hash match the file's
                        // contents.
                        digest.update(buffer, 0, bytesRead)
                    }
                }
            } ?: throw ApkParseException("Could not open input stream for SHA-256 calculation.")

            // digest() finishes the hash over everything fed in the loop.
            TempApk(tempFile, digest.digest().toHexString())
        } catch (e: Exception) {
            // Catches failures during I/O; the partial copy goes with it.
            tempFile.delete()
            throw ApkParseException("Failed to copy file or calculate hash: ${e.message}")
        }
    }

    // Utility extension to convert ByteArray to hex String
    private fun ByteArray.toHexString(): String {
        // %02x pads each byte to two digits: 0x0a gives "0a", and a negative byte such as -1 gives
        // "ff".
        return joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * Lets parseApk receive the file and its hash from a single pass.
     */
    private data class TempApk(val file: File, val sha256: String)
}
