package com.telrivia.monitor.collect

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

/** Usage statistics, which need the usage-access setting the person grants in system settings. */
class UsageCollector(private val context: Context) {

    fun hasUsageAccess(): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // checkOpNoThrow is deprecated in newer SDKs but still answers; the suppression covers
        // only that.
        @Suppress("DEPRECATION")
        val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        // Only MODE_ALLOWED counts, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all read as no
        // access.
        return mode == AppOpsManager.MODE_ALLOWED
    }
}
