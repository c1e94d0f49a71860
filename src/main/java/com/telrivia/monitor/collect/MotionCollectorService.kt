package com.telrivia.monitor.collect

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.telrivia.monitor.OmdApp
import com.telrivia.monitor.R

/**
 * Foreground service that keeps motion collection alive: it shows the ongoing notification and
 * subscribes SleepActivityReceiver to sleep segments and activity transitions.
 */
class MotionCollectorService : Service() {

    /**
     * startForeground must follow startForegroundService within the system's time limit, so it
     * comes first in onCreate, before the subscription.
     */
    override fun onCreate() {
        super.onCreate()
        val notification = Notification.Builder(this, OmdApp.CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.ongoing_text))
            .setOngoing(true)
            .build()
        // From SDK 34 the service names its type: activity recognition is "health" work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // A foreground service type is required from SDK 34; health matches the
            // activity-recognition work.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // This runs on every create, including the system's restarts, so the subscription is made
        // again each time.
        SleepActivityReceiver.subscribe(this)
    }

    /**
     * START_STICKY makes the system recreate the service after killing it, which runs onCreate and
     * subscribes again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * Binding is not supported; the service is only ever started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Reusing one id updates the same ongoing notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 1

        /** ACTIVITY_RECOGNITION is a runtime permission from Q on; below it there is nothing to ask. */
        fun canStart(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED

        /** Starts the service only when allowed; callers may call it after a denial too. */
        fun start(context: Context) {
            // Without the permission this silently does nothing, so a caller cannot tell a skipped
            // start from a made one.
            if (canStart(context)) context.startForegroundService(Intent(context, MotionCollectorService::class.java))
        }
    }
}
