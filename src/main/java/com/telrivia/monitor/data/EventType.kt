/*
 * Holds the string tags stored in each event's type field. Recorder.record takes one of these
 * tags; SleepActivityReceiver uses SLEEP_SEGMENT and ACTIVITY_TRANSITION.
 */
package com.telrivia.monitor.data

/** All event types recorded by the monitor. */
object EventType {
    const val ACTIVITY_STATE = "activity_state"
    const val STEPS = "steps"
    const val ACTIVITY_TRANSITION = "activity_transition"
    const val SLEEP_SEGMENT = "sleep_segment"
    const val SCREEN = "screen"
    const val UNLOCK = "unlock"
    const val BOOT = "boot"
    const val HEARTBEAT = "heartbeat"
    const val INACTIVITY = "inactivity"
    const val CRASH = "crash"
    const val USAGE_WINDOW = "usage_window"
    const val ANCHOR = "anchor"
    const val FALL = "fall"
    const val ACTIVITY_LEVEL = "activity_level"
    const val TYPE_RHYTHM = "type_rhythm"
}
