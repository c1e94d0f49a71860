package com.telrivia.monitor

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import com.telrivia.monitor.collect.ActivityState
import com.telrivia.monitor.collect.MotionCollectorService
import com.telrivia.monitor.collect.UsageCollector
import com.telrivia.monitor.data.Recorder
import com.telrivia.monitor.util.Ids
import java.time.LocalDate

/**
 * Entry screen: records the opt-in consent, starts motion collection once consent and
 * permissions are in place, and stores the anchor and typing results from the screen.
 */
class MainActivity : ComponentActivity() {

    /**
     * This callback runs whether or not the permissions were granted, so start() is called even
     * after a denial.
     */
    private val permissionRequest: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { MotionCollectorService.start(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Motion starts only if consent was already given.
        if (Ids.prefs(this).getBoolean("consented", false)) {
            // On later launches, start directly when allowed, otherwise ask again; the permission
            // callback then starts the service.
            if (MotionCollectorService.canStart(this)) MotionCollectorService.start(this)
            else requestRuntimePermissions()
        }
        setContent {
            MaterialTheme(colorScheme = OmdColors) {
                Screen(
                    hasUsage = { UsageCollector(this).hasUsageAccess() },
                    consented = Ids.prefs(this).getBoolean("consented", false),
                    onConsent = ::onConsent,
                    onOpenUsage = ::openUsageAccessSettings,
                    onPrivacy = { openUrl("https://monitor-app.example/privacy") },
                    onAnchor = ::saveAnchor,
                    onTyping = ::saveTyping,
                    onEnd = { finish() },
                    anchorStreak = Ids.prefs(this).getInt(KEY_STREAK, 0),
                )
            }
        }
    }

    private fun onConsent() {
        Ids.prefs(this).edit().putBoolean("consented", true).apply()
        ActivityState.markActive(this)
        // Below Q nothing is requested, so the service is started here directly; otherwise it
        // starts from the permission callback.
        if (!requestRuntimePermissions()) MotionCollectorService.start(this)
    }

    /** Returns true if a permission request was launched; the service starts from its callback. */
    private fun requestRuntimePermissions(): Boolean {
        val wanted = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(Manifest.permission.ACTIVITY_RECOGNITION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (wanted.isEmpty()) return false
        permissionRequest.launch(wanted.toTypedArray())
        return true
    }

    private fun openUsageAccessSettings() {
        startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    }

    private fun openUrl(url: String) {
        // If no app can open the link, the exception is swallowed and nothing happens.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    /**
     * STREAK: consecutive days with ≥1 anchor. Only the epoch-day of the last anchor and the
     * current streak are stored; the streak grows when the last anchor was yesterday and
     * restarts at 1 after a gap.
     */
    private fun saveAnchor(state: Int): Int {
        Recorder(applicationContext).record("anchor", payload = mapOf("state" to state, "scale" to "1_3"))
        ActivityState.markActive(this)
        val prefs = Ids.prefs(this)
        // The epoch day comes from the device's local date, so "yesterday" follows the local
        // calendar, and changing the clock or time zone can extend or break the streak.
        val today = LocalDate.now().toEpochDay()
        val last = prefs.getLong(KEY_LAST_ANCHOR_DAY, -1L)
        // Example: last anchor on day 100 with streak 4. Another anchor on day 100 keeps 4, one on
        // day 101 gives 5, and one on day 103 resets to 1. If no anchor was ever stored, last is
        // -1 and the streak starts at 1.
        val streak = when (last) {
            // The fallback is 1 because a stored day for today means at least one anchor was
            // already counted today.
            today -> prefs.getInt(KEY_STREAK, 1)              // 同日多次：不增
            today - 1 -> prefs.getInt(KEY_STREAK, 0) + 1      // 连续：+1
            else -> 1                                          // 断了：重新起算
        }
        // Both values go in one edit, so the stored day and the streak stay in step.
        prefs.edit().putLong(KEY_LAST_ANCHOR_DAY, today).putInt(KEY_STREAK, streak).apply()
        return streak
    }

    private fun saveTyping(m: TypingMetrics) {
        // Samples with fewer than 8 keystrokes are dropped without being recorded.
        if (m.keystrokes < 8) return
        Recorder(applicationContext).record(
            kind = "type_rhythm",
            payload = mapOf(
                "chars" to m.chars,
                "keystrokes" to m.keystrokes,
                "medianIntervalMs" to m.medianIntervalMs,
                "correctionPct" to m.correctionPct,
            ),
        )
    }

    companion object {
        private const val KEY_LAST_ANCHOR_DAY = "anchor_last_day"
        private const val KEY_STREAK = "anchor_streak"
    }
}
