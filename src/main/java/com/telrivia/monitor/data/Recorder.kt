package com.telrivia.monitor.data

import android.content.Context
import com.telrivia.monitor.BuildConfig
import com.telrivia.monitor.util.Ids

/**
 * Lightweight writer usable from the app and the BroadcastReceivers alike.
 * Builds canonical events and writes them to the local spool with no network work.
 */
class Recorder(private val appContext: Context) {

    private val buffer = LocalBuffer(appContext)

    /**
     * Defaults to now; callers pass tsMs when the event happened earlier, and the timezone offset
     * is taken for that instant.
     */
    fun record(type: String, tsMs: Long = System.currentTimeMillis(), payload: Map<String, Any?> = emptyMap()) {
        val event = OmdEvent(
            studyId = BuildConfig.OMD_STUDY_ID,
            deviceId = Ids.deviceId(appContext),
            type = type,
            tsEpochMs = tsMs,
            tzOffsetMin = Ids.tzOffsetMinutes(tsMs),
            payload = payload,
        )
        // Only local disk work happens here, which keeps it short enough for a receiver's
        // onReceive.
        buffer.append(event)
    }

    fun pendingCount(): Int = buffer.pendingCount()
}
