/*
 * Tests UploadWorker against a local MockWebServer: pending spool events go out as one POST batch
 * and the spool empties on success, while an error answer or a missing server puts the batch back
 * and asks for a retry. The base URL comes from a system property set before each test and cleared
 * after it.
 */
package com.telrivia.monitor.work

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.telrivia.monitor.data.EventType
import com.telrivia.monitor.data.LocalBuffer
import com.telrivia.monitor.data.Recorder
import com.telrivia.monitor.util.Ids
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()

    @Before fun pointTheClientAtALocalServer() {
        server.start()
        // ApiClient reads omd.baseUrl on every access to api, so setting it here routes the
        // worker's calls to this server.
        System.setProperty("omd.baseUrl", server.url("/").toString())
    }

    @After fun stopTheServer() {
        System.clearProperty("omd.baseUrl")
        server.shutdown()
    }

    /**
     * doWork runs directly and blocking, without WorkManager's scheduling or network constraint.
     */
    private fun upload() = runBlocking { TestListenableWorkerBuilder<UploadWorker>(app).build().doWork() }

    private fun recordTwo() {
        Recorder(app).record(EventType.ANCHOR, payload = mapOf("state" to 3))
        Recorder(app).record(EventType.STEPS)
    }

    @Test fun uploadSendsThePendingEventsInOneBatchAndEmptiesTheSpool() {
        recordTwo()
        // 202 is a 2xx answer, so the upload counts as done and the batch is committed.
        server.enqueue(MockResponse().setResponseCode(202))
        assertEquals(Result.success(), upload())
        val request = server.takeRequest()
        assertEquals("POST /v1/events", "${request.method} ${request.path}")
        val batch = JSONObject(request.body.readUtf8())
        assertEquals(listOf("omd-pilot-a", Ids.deviceId(app)), listOf(batch.getString("studyId"), batch.getString("deviceId")))
        val events = batch.getJSONArray("events")
        assertEquals(listOf("anchor", "steps"), (0 until events.length()).map { events.getJSONObject(it).getString("type") })
        assertEquals(0, LocalBuffer(app).pendingCount())
    }

    @Test fun aServerErrorOrNoServerPutsTheEventsBackAndRetries() {
        recordTwo()
        server.enqueue(MockResponse().setResponseCode(500))
        // A 500 makes the suspend call throw, so the batch is restored and both events stay
        // pending.
        assertEquals(Result.retry(), upload())
        assertEquals(2, LocalBuffer(app).pendingCount())
        // With the server down the connection fails, which takes the same retry path.
        server.shutdown()
        assertEquals(Result.retry(), upload())
        assertEquals(2, LocalBuffer(app).pendingCount())
    }

    @Test fun nothingPendingSendsNothing() {
        // With an empty spool there is no batch, so the worker succeeds without contacting the
        // server.
        assertEquals(Result.success(), upload())
        assertEquals(0, server.requestCount)
    }
}
