package com.quabelix.app.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import com.quabelix.app.models.ApkInfo
import com.quabelix.app.utils.ApkParser

/**
 * Parses the APK behind [uri], logging and wrapping any exception in a failed [Result].
 */
internal fun parseApkInBackground(context: Context, uri: Uri): Result<ApkInfo> =
    try {
        Result.success(ApkParser.parseApk(context, uri))
    } catch (e: Exception) {
        Log.e("QuabeLixViewModel", "APK parsing failed on background thread", e)
        Result.failure(e)
    }
