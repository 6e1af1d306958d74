package com.quabelix.app.licensing

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Revalidates the stored license once a day while a network is available.
 */
class LicenseValidationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result =
        if (LicenseValidator.performPeriodicValidation(applicationContext)) Result.success() else Result.failure()

    companion object {
        const val WORK_NAME = "license_validation"

        /** KEEP leaves an already scheduled check and its period as they are. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<LicenseValidationWorker>(1, TimeUnit.DAYS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
