package com.telrivia.monitor.collect

import android.content.Context
import com.telrivia.monitor.data.EventType
import com.telrivia.monitor.data.Recorder

/** Marks that the person used the phone actively, as an activity_state event. */
object ActivityState {

    /**
     * Each call writes one separate activity_state event, and repeated calls are never merged
     * here.
     */
    fun markActive(context: Context) {
        // The application context is passed, whichever kind of context the caller holds.
        Recorder(context.applicationContext).record(EventType.ACTIVITY_STATE, payload = mapOf("state" to "active"))
    }
}
