package com.quabelix.app.utils

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends one timestamped line per action to the app's own log file. Callers check the logging
 * switch first; this object never does.
 */
object ActionLogger {
    private const val LOG_FILE_NAME = "quabelix_actions.log"

    fun logFile(context: Context): File = File(context.filesDir, LOG_FILE_NAME)

    @Synchronized
    fun log(context: Context, message: String) {
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        logFile(context).appendText("$timestamp $message\n")
    }
}
