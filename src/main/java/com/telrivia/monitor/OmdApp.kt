package com.telrivia.monitor

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.util.Log
import androidx.work.Configuration

import com.telrivia.monitor.data.EventType
import com.telrivia.monitor.data.Recorder
import com.telrivia.monitor.work.WorkScheduler

/**
 * App entry. Installs the crash reporter, creates the notification channels and
 * makes sure the background work schedule is registered.
 */
class OmdApp : Application(), Configuration.Provider {

    // WorkManager starts on demand from this configuration: no manifest provider runs before
    // onCreate schedules the upload.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Installed first so that crashes during channel creation or scheduling are also recorded.
        installCrashReporter()
        createChannels()
        WorkScheduler.ensureScheduled(this)
    }

    // Capture uncaught crashes into the local event log, then chain to the previous
    // handler so normal crash behavior stays.
    private fun installCrashReporter() {
        // Kept so the crash still reaches the earlier handler; if it is null, nothing is chained.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                // Stack text is capped at 6000 characters so one crash entry stays bounded in
                // size.
                Recorder(this).record(
                    EventType.CRASH,
                    payload = mapOf(
                        "thread" to thread.name,
                        "exception" to e.javaClass.name,
                        "message" to (e.message ?: ""),
                        "stack" to Log.getStackTraceString(e).take(6000),
                        "osSdk" to Build.VERSION.SDK_INT,
                        "model" to Build.MODEL,
                    )
                )
            } catch (_: Throwable) {
                // Never let crash capture itself blow up the crash path.
            }
            // Runs even when recording fails, because the catch above swallows every Throwable.
            previous?.uncaughtException(thread, e)
        }
    }

    private fun createChannels() {
        // NotificationChannel needs API 26 or higher, and this code has no version check.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists keeps the user's settings, so calling this on
        // every launch is harmless.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ONGOING, getString(R.string.channel_ongoing_name), NotificationManager.IMPORTANCE_LOW)
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERT, getString(R.string.channel_alert_name), NotificationManager.IMPORTANCE_HIGH)
        )
    }

    companion object {
        /**
         * Channel ids stay fixed, because changing one creates a new channel and orphans the
         * user's settings on the old one.
         */
        const val CHANNEL_ONGOING = "omd_ongoing"
        const val CHANNEL_ALERT = "omd_alert"
    }
}
