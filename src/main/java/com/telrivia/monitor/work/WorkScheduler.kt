package com.telrivia.monitor.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Registers the periodic upload of the event spool. */
object WorkScheduler {

    const val UPLOAD_WORK = "omd_upload"

    /** Unique work: an existing schedule is kept, so calling this on every start is harmless. */
    fun ensureScheduled(context: Context) {
        // One hour is above WorkManager's 15-minute minimum; a run waits until a network is
        // connected.
        val request = PeriodicWorkRequestBuilder<UploadWorker>(1, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an existing schedule untouched, so a changed request here does not reach
        // installs that already have the work.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(UPLOAD_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
