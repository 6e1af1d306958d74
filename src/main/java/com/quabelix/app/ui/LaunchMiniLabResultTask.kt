/*
 * Runs the mini lab analysis on an APK and wraps its report, or anything thrown, in a Result.
 */
package com.quabelix.app.ui

import android.content.Context
import android.net.Uri
import com.quabelix.app.models.ApkInfo
import com.quabelix.app.models.lab.LabReport
import com.quabelix.app.utils.MiniLabAnalyzer

internal suspend fun QuabeLixViewModel.launchMiniLabResult(context: Context, uri: Uri, info: ApkInfo): Result<LabReport> = runCatching { MiniLabAnalyzer.inspect(context, uri, info) }
