/*
 * Robolectric tests of the app's background side: the event spool that Recorder appends to and
 * LocalBuffer hands out in detached batches, OmdApp's start-up work, the crash handler chain, the
 * motion foreground service and the receiver that turns sleep and activity results into events.
 * Each test reads back what landed in the spool file under filesDir, so that file is the state
 * shared between the code under test and the assertions. The default time zone is global, so it is
 * restored in a finally block before any later check runs.
 */
package com.telrivia.monitor

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.SleepSegmentEvent
import com.telrivia.monitor.collect.MotionCollectorService
import com.telrivia.monitor.collect.SleepActivityReceiver
import com.telrivia.monitor.data.EventType
import com.telrivia.monitor.data.LocalBuffer
import com.telrivia.monitor.data.OmdEvent
import com.telrivia.monitor.data.Recorder
import com.telrivia.monitor.util.Ids
import com.telrivia.monitor.work.WorkScheduler
import java.io.File
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use builds the File anew; this is the path Recorder appends to, one line
     * per event.
     */
    private val spool get() = File(app.filesDir, "spool/events.ndjson")

    /**
     * Numbers come back as doubles after this parse, which is why later asserts compare 2.0 rather
     * than 2.
     */
    private fun spooled(): List<OmdEvent> = LocalBuffer(app).readEvents(spool)

    @Test fun spoolKeepsOneLinePerEventAndHandsBatchesOnAndBack() {
        val zone = TimeZone.getDefault()
        // A fixed zone with daylight saving makes the offsets predictable: getOffset gives 7 200
        // 000 ms in summer, which divided by 60 000 is 120 minutes, and 3 600 000 ms in winter,
        // giving 60.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"))
        try {
            val recorder = Recorder(app)
            recorder.record(EventType.ANCHOR, tsMs = 1_719_835_200_000, payload = mapOf("state" to 2)) // July: UTC+2
            recorder.record(EventType.STEPS, tsMs = 1_704_110_400_000) // January: UTC+1
            // pendingCount and the raw line count agree, so each record adds exactly one line.
            assertEquals(2, recorder.pendingCount())
            assertEquals(2, spool.readLines().size)
            val (summer, winter) = spooled()
            // The int payload value 2 reads back as 2.0, and the summer offset is stored as 120.
            assertEquals(OmdEvent(1, "omd-pilot-a", Ids.deviceId(app), "anchor", 1_719_835_200_000, 120, mapOf("state" to 2.0)), summer)
            assertEquals(listOf(Ids.deviceId(app), "steps", 60), listOf(winter.deviceId, winter.type, winter.tzOffsetMin))
        } finally {
            TimeZone.setDefault(zone)
        }
        // From here the zone is back to the default, so the rest checks only types and order, not
        // offsets.
        val buffer = LocalBuffer(app)
        // detachBatch moves the spool's events into a separate batch file, so the pending count
        // drops to zero while the batch still holds both events.
        val batch = buffer.detachBatch()!!
        assertEquals(0, buffer.pendingCount())
        assertEquals(listOf("anchor", "steps"), buffer.readEvents(batch).map { it.type })
        // An event recorded while a batch is out goes into a fresh spool; restore then puts the
        // batch back after it, giving screen, anchor, steps, and deletes the batch file.
        Recorder(app).record(EventType.SCREEN)
        buffer.restore(batch)
        assertFalse(batch.exists())
        assertEquals(listOf("screen", "anchor", "steps"), spooled().map { it.type })
        // commit deletes a detached batch for good; with the spool empty the next detachBatch
        // returns null, which is how callers tell there is nothing to send.
        val again = buffer.detachBatch()!!
        buffer.commit(again)
        assertFalse(again.exists())
        assertNull(buffer.detachBatch())
    }

    @Test fun appStartCreatesTheChannelsAndSchedulesTheUploadOnce() {
        // OmdApp.onCreate has already run when the test starts, since Robolectric creates the
        // manifest's application, so the channels and the periodic upload exist before any call
        // here.
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        val ongoing = notifications.getNotificationChannel(OmdApp.CHANNEL_ONGOING)
        val alert = notifications.getNotificationChannel(OmdApp.CHANNEL_ALERT)
        assertEquals(listOf(app.getString(R.string.channel_ongoing_name), NotificationManager.IMPORTANCE_LOW), listOf(ongoing.name, ongoing.importance))
        assertEquals(listOf(app.getString(R.string.channel_alert_name), NotificationManager.IMPORTANCE_HIGH), listOf(alert.name, alert.importance))

        val workManager = WorkManager.getInstance(app)
        val scheduled = workManager.getWorkInfosForUniqueWork(WorkScheduler.UPLOAD_WORK).get().map { it.id }
        assertEquals(1, scheduled.size)
        // A second ensureScheduled must leave the same single work id, as KEEP keeps the existing
        // unique work.
        WorkScheduler.ensureScheduled(app)
        assertEquals(scheduled, workManager.getWorkInfosForUniqueWork(WorkScheduler.UPLOAD_WORK).get().map { it.id })
    }

    @Test fun crashIsRecordedAndStillReachesTheEarlierHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var reached: Throwable? = null
        // This recording handler is installed before onCreate so the app's handler captures it as
        // the earlier one to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> reached = e }
        try {
            (app as OmdApp).onCreate()
            // A 7000-character message is kept whole while the stack is cut to 6000 characters, as
            // the asserts below show.
            val crash = IllegalStateException("x".repeat(7000))
            // Calling the installed handler directly runs the app's crash path on this thread
            // without ending the test.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertSame(crash, reached)
        } finally {
            // Restored in finally so the handlers set up here do not carry over into other tests.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        val payload = spooled().single { it.type == EventType.CRASH }.payload
        assertEquals(Thread.currentThread().name, payload["thread"])
        assertEquals("java.lang.IllegalStateException", payload["exception"])
        assertEquals(7000, (payload["message"] as String).length)
        assertEquals(6000, (payload["stack"] as String).length)
        // osSdk is the SDK level of this Robolectric run, read back as a double like every number.
        assertEquals(35.0, payload["osSdk"])
        assertTrue("model" in payload)
    }

    @Test fun motionServiceNeedsThePermissionAndRunsInTheForeground() {
        // Without ACTIVITY_RECOGNITION granted, start returns without doing anything, so no
        // service intent is recorded.
        MotionCollectorService.start(app)
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        MotionCollectorService.start(app)
        val intent = shadowOf(app).nextStartedService
        assertEquals(MotionCollectorService::class.java.name, intent.component!!.className)

        // Building and creating the service runs onCreate, which must call startForeground with a
        // notification on the ongoing channel.
        val service = shadowOf(Robolectric.buildService(MotionCollectorService::class.java, intent).create().get())
        val notification = service.lastForegroundNotification
        assertEquals(OmdApp.CHANNEL_ONGOING, notification.channelId)
        assertEquals(app.getString(R.string.ongoing_text), notification.extras.getString(Notification.EXTRA_TEXT))
        assertFalse(service.isForegroundStopped)
        // subscribe() made the receiver's PendingIntent; without Play services its task fails, nothing throws.
        val subscribed = PendingIntent.getBroadcast(app, 71, Intent(app, SleepActivityReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        assertNotNull(subscribed)
        // Subscribing again hands back the Play services task; on the test host it ends in an
        // ApiException.
        val subscription = SleepActivityReceiver.subscribe(app).getOrThrow()
        // Up to 250 rounds of idling the main looper and sleeping 20 ms, about five seconds, give
        // the task's callbacks time to run before its exception is checked.
        repeat(250) {
            if (!subscription.isComplete) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        assertTrue(subscription.exception is ApiException)
    }

    @Test fun receiverRecordsSleepSegmentsAndEnterTransitions() {
        val intent = Intent(app, SleepActivityReceiver::class.java)
        // The segment lasts 27 000 000 ms, which divided by 3 600 000 is the 7.5 hours asserted
        // below.
        val segment = SleepSegmentEvent(1_700_000_000_000, 1_700_027_000_000, SleepSegmentEvent.STATUS_SUCCESSFUL, 0, 0)
        // The results are packed into the intent as serialized extras so the receiver's own
        // extraction from the intent is exercised.
        intent.putExtra("com.google.android.location.internal.EXTRA_SLEEP_SEGMENT_RESULT", arrayListOf(SafeParcelableSerializer.serializeToBytes(segment)))
        val enter = ActivityTransition.ACTIVITY_TRANSITION_ENTER
        // Of four transitions only the three ENTER ones become events; the EXIT of WALKING is
        // dropped and TILTING falls under other.
        val transitions = listOf(
            ActivityTransitionEvent(DetectedActivity.WALKING, enter, 1),
            ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_EXIT, 2),
            ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, enter, 3),
            ActivityTransitionEvent(DetectedActivity.TILTING, enter, 4),
        )
        SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(transitions), intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        SleepActivityReceiver().onReceive(app, intent)

        val (sleep, walking, vehicle, other) = spooled()
        // A sleep segment event is stamped with the segment's end time, not its start.
        assertEquals(listOf("sleep_segment", 1_700_027_000_000), listOf(sleep.type, sleep.tsEpochMs))
        assertEquals(mapOf("startMs" to 1.7e12, "endMs" to 1.700027e12, "status" to 0.0, "hours" to 7.5), sleep.payload)
        assertEquals(listOf("walking", "vehicle", "other"), listOf(walking, vehicle, other).map { it.payload["activity"] })
        // Four events in all, one sleep segment plus three enter transitions, confirming the exit
        // left nothing in the spool.
        assertEquals(4, spooled().size)
    }
}
