/*
 * Robolectric and Compose UI tests of MainActivity's flow: consent, the runtime permission request
 * that gates the motion service, the usage-access step, the privacy links, the mood anchor with
 * its streak and closing pulse, typing rhythm and the home screen. Each test sets the preferences
 * first through launch, then drives the screen by visible text and checks the shared preferences,
 * the event spool and the intents the shadow application recorded. The typingMetrics and
 * screenTypingMetrics functions are checked directly with worked numbers.
 */
package com.telrivia.monitor

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telrivia.monitor.collect.MotionCollectorService
import com.telrivia.monitor.data.EventType
import com.telrivia.monitor.data.LocalBuffer
import com.telrivia.monitor.data.OmdEvent
import com.telrivia.monitor.util.Ids
import java.io.File
import java.time.LocalDate
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule because ActivityScenario launches the activity; the rule only finds and drives
     * its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Preferences are written before the launch so the activity reads them on start; apply updates
     * the in-memory preferences at once, so the values are visible before the disk write ends.
     */
    private fun launch(consented: Boolean = false, streak: Int = 0): ActivityScenario<MainActivity> {
        Ids.prefs(app).edit().putBoolean("consented", consented).putInt("anchor_streak", streak).apply()
        return ActivityScenario.launch<MainActivity>(MainActivity::class.java).also { compose.waitForIdle() }
    }

    private fun text(id: Int, vararg args: Any) = compose.onNodeWithText(app.getString(id, *args))

    private fun events(type: String): List<OmdEvent> {
        val spool = File(app.filesDir, "spool/events.ndjson")
        // A missing spool means nothing was recorded yet, so an empty list is returned instead of
        // reading a file that is not there.
        return if (spool.exists()) LocalBuffer(app).readEvents(spool).filter { it.type == type } else emptyList()
    }

    /** Answers the runtime-permission request that the activity launched last. */
    private fun answerPermissions(scenario: ActivityScenario<MainActivity>, granted: Boolean) = scenario.onActivity {
        // The last request recorded by the shadow activity; its code and permissions are sent back
        // unchanged.
        val request = shadowOf(it).lastRequestedPermission
        assertTrue(Manifest.permission.ACTIVITY_RECOGNITION in request.requestedPermissions)
        // Granting in the shadow first lets a later checkSelfPermission, as in
        // MotionCollectorService.canStart, see the permission.
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result is delivered by calling the activity's callback directly, with the same
        // answer for every requested permission.
        @Suppress("DEPRECATION")
        it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    /**
     * Takes the next recorded service start off the list, so each start is seen by one check only.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test fun consentIsStoredAndMarksActivityThenAsksForPermissions() {
        val scenario = launch()
        text(R.string.consent_title).assertExists()
        text(R.string.consent_body).assertExists()
        // OK accepts consent: the flag is stored and one activity_state event recorded, and then
        // the permission request follows.
        compose.onNodeWithText("OK").performClick()
        text(R.string.consent_title).assertDoesNotExist()
        assertTrue(Ids.prefs(app).getBoolean("consented", false))
        assertEquals(1, events(EventType.ACTIVITY_STATE).size)
        answerPermissions(scenario, granted = false)
        // A denial leaves the motion service unstarted.
        assertNull(startedService())
    }

    @Test fun laterLaunchStartsMotionWhenAllowedElseAsksAgain() {
        // With consent already stored the activity asks for permissions right away and starts
        // nothing until answered.
        val scenario = launch(consented = true)
        text(R.string.consent_title).assertDoesNotExist()
        assertNull(startedService())
        answerPermissions(scenario, granted = true)
        assertEquals(MotionCollectorService::class.java.name, startedService())
        scenario.close()

        // Once granted, a new launch asks for nothing and starts the service directly.
        launch(consented = true).onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        assertEquals(MotionCollectorService::class.java.name, startedService())
    }

    @Test fun bothPrivacyLinksOpenThePolicyAndAMissingBrowserIsIgnored() {
        // The one intent both links must send; filterEquals compares action, data, type, class and
        // categories but not extras.
        val privacy = Intent(Intent.ACTION_VIEW, Uri.parse("https://monitor-app.example/privacy"))
        launch()
        // The first link sits on the consent screen; the second, reached after OK, is on the later
        // screen and may have to be scrolled to.
        text(R.string.privacy_link).performClick()
        assertTrue(privacy.filterEquals(shadowOf(app).nextStartedActivity))
        compose.onNodeWithText("OK").performClick()
        shadowOf(app).clearNextStartedActivities() // the permission request
        text(R.string.privacy_link).performScrollTo().performClick()
        assertTrue(privacy.filterEquals(shadowOf(app).nextStartedActivity))
        // checkActivities(true) makes startActivity throw when nothing can handle the intent; the
        // click must absorb that, so there is no crash and no recorded start.
        shadowOf(app).checkActivities(true)
        text(R.string.privacy_link).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun usageStepOpensSettingsUntilAccessIsGiven() {
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // MODE_DEFAULT is not MODE_ALLOWED, so hasUsageAccess reports no access and the usage step
        // is shown.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        val scenario = launch(consented = true)
        compose.onNodeWithText("Nesten ferdig").assertExists()
        // Clears the permission request so the next started activity is the one the OK button
        // opens.
        shadowOf(app).clearNextStartedActivities()
        compose.onNodeWithText("OK").performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        scenario.close()

        // With access allowed, a new launch skips the step and shows the home content checked
        // below.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        launch(consented = true)
        compose.onNodeWithText("Nesten ferdig").assertDoesNotExist()
        compose.onNodeWithText("Bevegelse").assertExists()
        compose.onNodeWithText("Søvn").assertExists()
    }

    @Test fun anchorIsRecordedAndTheClosingPulseFinishes() {
        val scenario = launch(consented = true)
        // With a stored streak of 0 the ongoing-streak line is absent.
        compose.onNodeWithText(app.getString(R.string.streak_ongoing, 0)).assertDoesNotExist()
        // Freezing the clock lets the test inspect the saved state before the closing pulse runs;
        // one frame is enough for the tap to be handled.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("🙁").performClick()
        compose.mainClock.advanceTimeByFrame()

        val anchor = events(EventType.ANCHOR).single()
        // The sad face records state 1 on scale 1_3, and the anchor tap also marks activity once.
        assertEquals(1.0, anchor.payload["state"])
        assertEquals("1_3", anchor.payload["scale"])
        assertEquals(1, events(EventType.ACTIVITY_STATE).size)
        text(R.string.anchor_question).assertDoesNotExist()
        compose.onNodeWithText(app.getString(R.string.anchor_saved) + " ✓").assertExists()
        val farewells = app.resources.getStringArray(R.array.farewells_low)
        // The farewell is picked from the low array, so any of its entries is accepted.
        assertTrue(farewells.any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() })
        scenario.onActivity { assertFalse(it.isFinishing) }
        // After 2000 ms of the frozen clock the pulse ends and the activity is finishing.
        compose.mainClock.advanceTimeBy(2000)
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun streakKeepsOnTheSameDayGrowsNextDayAndRestartsAfterAGap() {
        // Yesterday with 4 stored gives 4 + 1 = 5, the same day keeps 5, and a gap of two days
        // restarts at 1; the face also picks the farewell array and the recorded state.
        val today = LocalDate.now().toEpochDay()
        // (anchor, stored last day, stored streak, expected streak, farewells)
        val cases = listOf(
            listOf("😐", today - 1, 4, 5, R.array.farewells_mid),
            listOf("🙂", today, 5, 5, R.array.farewells_high),
            listOf("🙁", today - 2, 5, 1, R.array.farewells_low),
        )
        for ((emoji, lastDay, stored, expected, farewells) in cases) {
            // The destructured values are typed Any, hence the casts; anchor_last_day is not
            // cleared between cases, so each case writes its own first.
            Ids.prefs(app).edit().putLong("anchor_last_day", lastDay as Long).apply()
            val scenario = launch(consented = true, streak = stored as Int)
            compose.mainClock.autoAdvance = false
            compose.onNodeWithText(emoji as String).performClick()
            compose.mainClock.advanceTimeByFrame()
            assertEquals(expected, Ids.prefs(app).getInt("anchor_streak", 0))
            // Every anchor sets the last day to today, whatever the case.
            assertEquals(today, Ids.prefs(app).getLong("anchor_last_day", 0))
            val streakLine = compose.onNodeWithText(app.getString(R.string.streak_short, expected))
            // The short streak line shows only from 2 upward, so the restarted streak of 1 hides
            // it.
            if (expected as Int >= 2) streakLine.assertExists() else streakLine.assertDoesNotExist()
            val farewell = app.resources.getStringArray(farewells as Int)
            assertTrue(farewell.any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() })
            // The clock runs automatically again before closing, so the next case's launch starts
            // as usual.
            compose.mainClock.autoAdvance = true
            scenario.close()
        }
        // The neutral, happy and sad faces map to states 2, 3 and 1, in the order they were
        // recorded.
        assertEquals(listOf(2.0, 3.0, 1.0), events(EventType.ANCHOR).map { it.payload["state"] })
    }

    @Test fun typingRhythmIsRecordedFromEightKeystrokesWithoutTheText() {
        // The first word has seven characters and the second eight; only the second reaches eight
        // keystrokes, so exactly one rhythm event is expected.
        for (word in listOf("hemmeli", "hemmelig")) {
            val scenario = launch(consented = true)
            // Typing one character per call makes each a separate keystroke.
            for (c in word) compose.onNodeWithText("Notat").performTextInput(c.toString())
            compose.onNodeWithText("🙂").performClick()
            scenario.close()
        }
        val rhythm = events(EventType.TYPE_RHYTHM).single().payload
        assertEquals(8.0, rhythm["chars"])
        assertEquals(8.0, rhythm["keystrokes"])
        // No deletions were typed, so the correction share is 0.
        assertEquals(0.0, rhythm["correctionPct"])
        // Every file under the data directory is read as ISO-8859-1, which maps each byte to one
        // character, so a stored copy of the text as plain bytes would be found; hemmeli also
        // covers the longer word.
        val stored = app.dataDir.walk().filter { it.isFile }.map { it.readBytes().toString(Charsets.ISO_8859_1) }
        assertTrue(stored.none { "hemmeli" in it })
    }

    @Test fun typingMetricsDropOutliersTakeTheUpperMedianAndCountCorrectionsPerKeystroke() {
        // 10 and 9000 are dropped as outliers, leaving 150 and 200, whose upper median is 200; 42
        // matches 3 × 100 / 7 with integer division.
        assertEquals(TypingMetrics(5, 7, 200, 42), typingMetrics(listOf(10L, 150L, 9000L, 200L), 7, 3, 5))
        // Both intervals are outliers and all counts are zero, so every field comes out 0.
        assertEquals(TypingMetrics(0, 0, 0, 0), typingMetrics(listOf(19L, 5001L), 0, 0, 0))
        // The state-based wrapper gives 80, matching 8 × 100 / 10 in the same way.
        assertEquals(80, screenTypingMetrics(listOf(), mutableStateOf(10), mutableStateOf(8), mutableStateOf(2)).correctionPct)
    }

    @Test fun homeShowsTheGreetingForTheHourTheDailyTipAndTheStreak() {
        launch(consented = true, streak = 2)
        // The buckets follow the greeting rule: before 5 and from 22 is night, before 10 morning,
        // before 17 day, otherwise evening.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val greeting = when {
            hour < 5 -> R.string.greeting_night
            hour < 10 -> R.string.greeting_morning
            hour < 17 -> R.string.greeting_day
            hour < 22 -> R.string.greeting_evening
            else -> R.string.greeting_night
        }
        text(R.string.home_greeting, app.getString(greeting)).assertExists()
        val tips = app.resources.getStringArray(R.array.daily_tips)
        // The tip index is the day of the year modulo the tip count; day 45 with 7 tips gives
        // index 3.
        compose.onNodeWithText("Dagens lille: " + tips[LocalDate.now().dayOfYear % tips.size]).assertExists()
        text(R.string.streak_ongoing, 2).assertExists()
    }
}
