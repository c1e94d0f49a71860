package com.telrivia.monitor.util

import android.content.Context
import android.content.SharedPreferences
import java.util.TimeZone
import java.util.UUID

/** The app's one preferences file, the device's study id and time-zone offsets. */
object Ids {

    /**
     * A changed key would lose the stored id, and the install would get a new one.
     */
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * Every setting goes through this one name, so callers and tests see the same file.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("omd", Context.MODE_PRIVATE)

    /** A random id made on first use and kept, so every event of this install carries the same one. */
    @Synchronized
    fun deviceId(context: Context): String {
        // @Synchronized stops two first calls from each making and storing a different id.
        val prefs = prefs(context)
        // apply() writes to disk later, but the new value is visible to the next getString at
        // once.
        return prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }
    }

    /** The default zone's offset from UTC at that instant, so daylight saving is taken into account. */
    fun tzOffsetMinutes(tsMs: Long): Int = TimeZone.getDefault().getOffset(tsMs) / 60_000
}
