package com.telrivia.monitor.data

import android.content.Context
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File

/**
 * Durable NDJSON spool on internal storage.
 *
 * Pipeline:
 *   append(event)            -> writes one JSON line to events.ndjson
 *   detachBatch()            -> renames the spool to batch-*.ndjson
 *   readEvents(batchFile)    -> the events stored in that batch
 *   commit(batchFile)        -> delete the batch (success path)
 *   restore(batchFile)       -> merge back into the spool after a failure / abort
 */
class LocalBuffer(context: Context) {

    private val dir = File(context.filesDir, "spool").apply { mkdirs() }
    private val spool = File(dir, "events.ndjson")
    /**
     * The lock is per instance; Recorder builds a new buffer each time, so separate instances do
     * not exclude each other.
     */
    private val lock = Any()

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val adapter = moshi.adapter(OmdEvent::class.java)

    fun append(event: OmdEvent) {
        val line = adapter.toJson(event)
        synchronized(lock) {
            // Each call writes one whole line under the lock, so concurrent appends from this
            // instance never interleave within a line.
            spool.appendText(line + "\n")
        }
    }

    fun pendingCount(): Int = synchronized(lock) {
        if (!spool.exists()) 0 else spool.useLines { it.count() }
    }

    /**
     * Takes everything currently in the spool as a batch file.
     * Returns null if there is nothing to send or the rename fails.
     */
    fun detachBatch(): File? = synchronized(lock) {
        if (!spool.exists() || spool.length() == 0L) return null
        // The nanoTime suffix keeps batch names distinct while earlier batches are still pending.
        val batch = File(dir, "batch-${System.nanoTime()}.ndjson")
        // After a successful rename the next append starts a fresh spool file.
        if (spool.renameTo(batch)) batch else null
    }

    fun readEvents(batch: File): List<OmdEvent> =
        batch.useLines { lines ->
            lines.filter { it.isNotBlank() }
                .mapNotNull { runCatching { adapter.fromJson(it) }.getOrNull() }
                .toList()
        }

    /** The batch was delivered: delete it for good. */
    fun commit(batch: File) {
        batch.delete()
    }

    /** Not delivered: append the batch's events back to the spool for the next attempt. */
    fun restore(batch: File) {
        synchronized(lock) {
            if (batch.exists()) {
                // Restored events go after any appended since detach, so spool order is not
                // strictly chronological.
                spool.appendText(batch.readText())
                batch.delete()
            }
        }
    }
}
