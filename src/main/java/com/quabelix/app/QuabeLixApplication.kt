package com.quabelix.app

import android.app.Application
import androidx.work.Configuration

/**
 * Hands WorkManager its configuration, so it starts on first use for the license worker.
 */
class QuabeLixApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
