package com.telrivia.monitor.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.telrivia.monitor.BuildConfig
import com.telrivia.monitor.data.LocalBuffer
import com.telrivia.monitor.net.ApiClient
import com.telrivia.monitor.net.BatchUpload
import com.telrivia.monitor.util.Ids
import java.io.File

/**
 * Drains pending events to the backend in batches.
 *
 *  1. detachBatch() takes the pending events out of the buffer as a batch file
 *     (or returns null if there is nothing pending).
 *  2. Upload the detached file's events. On success: commit the detached file.
 *     On any failure: restore the detached file so those events are retried on
 *     the next run.
 */
class UploadWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val ctx = applicationContext
        val buffer = LocalBuffer(ctx)
        val batch: File = buffer.detachBatch() ?: return ListenableWorker.Result.success() // nothing pending

        return try {
            val events = buffer.readEvents(batch)
            if (events.isEmpty()) {
                // An empty batch is committed, not restored, so it cannot come back and be retried
                // on every run.
                buffer.commit(batch)
                return ListenableWorker.Result.success()
            }
            ApiClient.api.uploadEvents(
                BatchUpload(
                    BuildConfig.OMD_STUDY_ID,
                    Ids.deviceId(ctx),
                    events
                )
            )
            // Commit only after uploadEvents returns without throwing; any exception skips this
            // and lands in the catch instead.
            buffer.commit(batch)
            ListenableWorker.Result.success()
        } catch (t: Throwable) {
            // Throwable also covers coroutine cancellation, so a stopped worker still hands its
            // batch back.
            buffer.restore(batch) // any failure -> retry this batch later
            // Retry rather than failure, so WorkManager reruns the worker with backoff and picks
            // the restored events up again.
            ListenableWorker.Result.retry()
        }
    }
}
