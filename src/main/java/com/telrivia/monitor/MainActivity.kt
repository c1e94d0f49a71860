/*
 * Runs the app's only entry screen. On launch it checks the stored consent flag, then either
 * starts motion collection or asks for runtime permissions first. It then hands the Compose UI one
 * callback per user action. The Screen composable holds all per-visit state, including the anchor
 * choice, the streak shown and the raw typing timings. Choosing an anchor mood condenses those
 * timings through typingMetrics into a TypingMetrics record. The activity persists that record and
 * the anchor, updates the day streak in preferences, and then shows a two-second closing animation
 * before finishing.
 */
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
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrivia.monitor.collect.ActivityState
import com.telrivia.monitor.collect.MotionCollectorService
import com.telrivia.monitor.collect.UsageCollector
import com.telrivia.monitor.data.EventType
import com.telrivia.monitor.data.Recorder
import com.telrivia.monitor.util.Ids
import java.time.LocalDate
import java.util.Calendar
import kotlinx.coroutines.delay

/**
 * Entry screen: records the opt-in consent, starts motion collection once consent and
 * permissions are in place, and stores the anchor and typing results from the screen.
 */
class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initializer so the launcher exists before the activity is started.
     * The callback ignores the per-permission results and always calls
     * MotionCollectorService.start, whether the user granted or denied them.
     */
    private val permissionRequest: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { MotionCollectorService.start(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Motion starts only if consent was already given.
        if (Ids.prefs(this).getBoolean("consented", false)) {
            if (MotionCollectorService.canStart(this)) MotionCollectorService.start(this)
            else requestRuntimePermissions()
        }
        // Each read of the "consented" flag and the streak happens once, when content is set.
        // Later changes reach the UI only through Screen's own state and the values the callbacks
        // return.
        setContent {
            MaterialTheme(colorScheme = OmdColors) {
                Screen(
                    hasUsageAccess = { UsageCollector(this).hasUsageAccess() },
                    consented = Ids.prefs(this).getBoolean("consented", false),
                    onConsent = ::onConsent,
                    onOpenUsageAccess = ::openUsageAccessSettings,
                    onOpenPrivacy = { openUrl("https://monitor-app.example/privacy") },
                    onAnchor = ::saveAnchor,
                    onTyping = ::saveTyping,
                    onClose = { finish() },
                    streak = Ids.prefs(this).getInt(KEY_STREAK, 0),
                )
            }
        }
    }

    /**
     * The consent flag is written before anything is started, so the next onCreate takes the
     * early-start path. If no permission prompt is needed, the service starts immediately;
     * otherwise the launcher callback starts it.
     */
    private fun onConsent() {
        Ids.prefs(this).edit().putBoolean("consented", true).apply()
        ActivityState.markActive(this)
        if (!requestRuntimePermissions()) MotionCollectorService.start(this)
    }

    /** Returns true if a permission request was launched; the service starts from its callback. */
    private fun requestRuntimePermissions(): Boolean {
        // Activity recognition is added only from API 29 (Q) and notifications only from API 33
        // (TIRAMISU). On API 28 and below the list is empty.
        val wanted = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(Manifest.permission.ACTIVITY_RECOGNITION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // With nothing to ask for, no dialog is shown and the caller starts the service directly.
        if (wanted.isEmpty()) return false
        permissionRequest.launch(wanted.toTypedArray())
        return true
    }

    private fun openUsageAccessSettings() {
        // Opens the system list where the user grants usage access. Screen calls hasUsageAccess
        // again on its next recomposition to decide which card to show.
        startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    }

    private fun openUrl(url: String) {
        // runCatching discards any exception from startActivity, for example when no app can
        // handle the view intent, so the tap simply does nothing.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    /**
     * STREAK: consecutive days with ≥1 anchor. Only the epoch-day of the last anchor and the
     * current streak are stored; the streak grows when the last anchor was yesterday and
     * restarts at 1 after a gap.
     */
    private fun saveAnchor(state: Int): Int {
        // The anchor is recorded before the streak is computed. The "scale" entry marks the value
        // as one of three levels, matching the buttons that pass 1, 2 or 3.
        Recorder(applicationContext).record(EventType.ANCHOR, payload = mapOf("state" to state, "scale" to "1_3"))
        ActivityState.markActive(this)
        val prefs = Ids.prefs(this)
        // Days are counted as epoch days in the device's local date, so a new day begins at local
        // midnight.
        val today = LocalDate.now().toEpochDay()
        val last = prefs.getLong(KEY_LAST_ANCHOR_DAY, -1L)
        // Worked example: with today = 19000 and a stored last day of 18999 and streak 4, the
        // result is 5. With a stored last day of 19000, the stored value 4 is kept. A last day of
        // 18990, or the −1 default on first use, gives 1.
        val streak = when (last) {
            today -> prefs.getInt(KEY_STREAK, 1)              // 同日多次：不增
            today - 1 -> prefs.getInt(KEY_STREAK, 0) + 1      // 连续：+1
            else -> 1                                          // 断了：重新起算
        }
        // Both keys are written together on every anchor, including repeat anchors on the same
        // day. The stored last day therefore always equals the day of the most recent anchor.
        prefs.edit().putLong(KEY_LAST_ANCHOR_DAY, today).putInt(KEY_STREAK, streak).apply()
        return streak
    }

    private fun saveTyping(m: TypingMetrics) {
        // Notes with fewer than 8 keystrokes produce no typing event. Because the keystroke count
        // includes the very first change, a note needs at least seven timed intervals to be
        // stored.
        if (m.keystrokes < 8) return
        Recorder(applicationContext).record(
            type = EventType.TYPE_RHYTHM,
            payload = mapOf(
                "chars" to m.chars,
                "keystrokes" to m.keystrokes,
                "medianIntervalMs" to m.medianIntervalMs,
                "correctionPct" to m.correctionPct,
            ),
        )
    }

    /**
     * Preference keys shared by onCreate, which reads the initial streak for the UI, and
     * saveAnchor, which reads and writes both keys.
     */
    companion object {
        private const val KEY_LAST_ANCHOR_DAY = "anchor_last_day"
        private const val KEY_STREAK = "anchor_streak"
    }
}


private val DeepTeal = Color(0xFF14333B)
private val DeepTeal2 = Color(0xFF1D4A50)
private val Mint = Color(0xFF57E39B)
private val MintSoft = Color(0xFFBFE8D9)
private val GlassTint = Color(0x1AFFFFFF)
private val GlassEdge = Color(0x40BFE8D9)
private val AmberGlow = Color(0xFFF0B45A)
private val TextLight = Color(0xFFEAF6F0)
private val TextMuted = Color(0xFFA8CFC2)

/**
 * Only primary, secondary, background and surface roles (with their on-colours) are set. The
 * composables below mostly pass colours explicitly instead of reading them from the theme.
 */
private val OmdColors = lightColorScheme(
    primary = Mint, onPrimary = Color(0xFF0E2B26),
    secondary = MintSoft, background = DeepTeal,
    onBackground = TextLight, surface = DeepTeal2, onSurface = TextLight
)

/**
 * Pure function, so it can be called outside composition. Screen calls it once per anchor tap with
 * the counters gathered from the note field.
 */
internal fun typingMetrics(
    intervals: List<Long>, keystrokes: Int, corrections: Int, noteLen: Int
): TypingMetrics {
    // Gaps under 20 ms or over 5000 ms are dropped as non-typing. Example: [10, 300, 100, 6000,
    // 200] becomes [100, 200, 300].
    val sorted = intervals.filter { it in 20L..5000L }.sorted()
    // Takes the element at size/2, so for an even count it picks the upper of the two middle
    // values. For example, [100, 200, 300, 400] gives 300. With no usable intervals it gives 0.
    val median = if (sorted.isEmpty()) 0 else sorted[sorted.size / 2].toInt()
    // Integer percentage, truncated. For example, 3 corrections out of 40 keystrokes gives 7. The
    // zero guard avoids a division by zero on an untouched note.
    val corrPct = if (keystrokes == 0) 0 else (corrections * 100 / keystrokes)
    // Arguments are passed positionally: note length, keystrokes, median interval and correction
    // percentage, in that order.
    return TypingMetrics(noteLen, keystrokes, median, corrPct)
}

/**
 * Has two mutually exclusive modes. While closing is false it draws the main form. Once an anchor
 * button sets closing to true, the next composition returns early with only the farewell pulse.
 */
@Composable
private fun Screen(
    hasUsageAccess: () -> Boolean,
    consented: Boolean,
    onConsent: () -> Unit,
    onOpenUsageAccess: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onAnchor: (Int) -> Int,
    onTyping: (TypingMetrics) -> Unit,
    onClose: () -> Unit,
    streak: Int,
) {
    val ctx = LocalContext.current
    // Initialized from the stored flag but flipped locally on OK, so the consent card disappears
    // without waiting for onCreate to run again.
    var didConsent by remember { mutableStateOf(consented) }
    var anchorChoice by remember { mutableStateOf(0) }   // 0 = ikke satt
    var closing by remember { mutableStateOf(false) }
    var streakNow by remember { mutableStateOf(streak) }
    var noteLen by remember { mutableStateOf(0) }
    // A plain list rather than Compose state. Adding intervals does not trigger recomposition; the
    // list is only read when an anchor button is tapped.
    val intervals = remember { mutableListOf<Long>() }
    // A value of 0 means no key has been seen yet, so the first edit records a timestamp but no
    // interval.
    var lastKeyMs by remember { mutableStateOf(0L) }
    var corrections by remember { mutableStateOf(0) }
    var keystrokes by remember { mutableStateOf(0) }

    // ── LUKKINGSPULS ────────────────────────────────────────────────────
    if (closing) {
        // Choice 1 maps to the low set and 2 to the mid set. Anything else, in practice choice 3,
        // maps to the high set. The emoji below follows the same mapping.
        val farewells = when (anchorChoice) {
            1 -> R.array.farewells_low; 2 -> R.array.farewells_mid; else -> R.array.farewells_high
        }
        // Remembered so the randomly picked line stays fixed while the pulse animation recomposes.
        // An empty string array would make random() throw.
        val farewell = remember { ctx.resources.getStringArray(farewells).random() }
        val emoji = when (anchorChoice) { 1 -> "🙁"; 2 -> "😐"; else -> "🙂" }
        ClosingPulse(emoji, farewell, streakNow)
        // Keyed on Unit, so it runs once when the closing branch enters composition. After two
        // seconds it calls onClose, which finishes the activity.
        LaunchedEffect(Unit) {
            delay(2000)
            onClose()
        }
        return
    }

    // ── HOVEDSKJERM ─────────────────────────────────────────────────────
    Column(
        Modifier.fillMaxSize()
            .background(Brush.linearGradient(listOf(DeepTeal, DeepTeal2)))
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Header: skjold ved siden av navnet.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(46.dp)
                    .background(GlassTint, RoundedCornerShape(14.dp))
                    .border(1.dp, GlassEdge, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) { Text("🛡️", fontSize = 22.sp) }
            Spacer(Modifier.size(12.dp))
            Column {
                Text("OMD", color = TextLight, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                // Read once per composition lifetime, so the greeting does not change while the
                // screen stays open across an hour boundary.
                val hour = remember { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) }
                // Checked in ascending order. Hours 0–4 and 22–23 give the night greeting, 5–9
                // morning, 10–16 day and 17–21 evening.
                val greeting = when {
                    hour < 5 -> ctx.getString(R.string.greeting_night)
                    hour < 10 -> ctx.getString(R.string.greeting_morning)
                    hour < 17 -> ctx.getString(R.string.greeting_day)
                    hour < 22 -> ctx.getString(R.string.greeting_evening)
                    else -> ctx.getString(R.string.greeting_night)
                }
                Text(
                    ctx.getString(R.string.home_greeting, greeting),
                    color = TextMuted, fontSize = 14.sp,
                )
            }
        }

        // Samtykke + bruksdata.
        if (!didConsent) {
            CardBox {
                Text(stringResourceCompat(R.string.consent_title), color = TextLight, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(stringResourceCompat(R.string.consent_body), color = TextLight, fontSize = 16.sp, lineHeight = 24.sp)
                Button(
                    onClick = { didConsent = true; onConsent() },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(14.dp),
                ) { Text("OK") }
                // Åpne personvernsiden.
                Text(
                    stringResourceCompat(R.string.privacy_link),
                    color = MintSoft, fontSize = 15.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally).clickable { onOpenPrivacy() },
                )
            }
        } else {
            // Called on every recomposition of this branch, so the card updates only when
            // something else causes Screen to recompose.
            if (!hasUsageAccess()) {
                CardBox {
                    Text("Nesten ferdig", color = AmberGlow, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(stringResourceCompat(R.string.usage_step), color = TextLight, fontSize = 16.sp, lineHeight = 23.sp)
                    Button(
                        onClick = onOpenUsageAccess,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("OK") }
                }
            } else {
                CardBox { SensorChipRow() }
            }

            // Ankerkortet: stemning, skriverytme, etappe-smil.
            CardBox {
                Text(stringResourceCompat(R.string.anchor_question), color = TextLight, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The streak line appears only from two consecutive days upward. A streak of 1
                // shows nothing.
                if (streakNow >= 2) {
                    Text(
                        ctx.getString(R.string.streak_ongoing, streakNow),
                        color = AmberGlow, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // All three buttons run the same sequence. They store the choice, then save
                    // typing metrics from the counters so far, then save the anchor and take the
                    // returned streak, and only then switch to the closing screen.
                    AnchorButton("🙁", stringResourceCompat(R.string.anchor_low), anchorChoice == 1, Modifier.weight(1f)) {
                        anchorChoice = 1
                        onTyping(typingMetrics(intervals, keystrokes, corrections, noteLen))
                        streakNow = onAnchor(1)
                        closing = true
                    }
                    AnchorButton("😐", stringResourceCompat(R.string.anchor_med), anchorChoice == 2, Modifier.weight(1f)) {
                        anchorChoice = 2
                        onTyping(typingMetrics(intervals, keystrokes, corrections, noteLen))
                        streakNow = onAnchor(2)
                        closing = true
                    }
                    AnchorButton("🙂", stringResourceCompat(R.string.anchor_high), anchorChoice == 3, Modifier.weight(1f)) {
                        anchorChoice = 3
                        onTyping(typingMetrics(intervals, keystrokes, corrections, noteLen))
                        streakNow = onAnchor(3)
                        closing = true
                    }
                }
                // Fri tekst: lagres aldri — bare tegn, pauser og rettinger telles.
                var note by remember { mutableStateOf("") }
                // Every value change counts as one keystroke, including a paste or a
                // multi-character deletion. Any shrink in length counts as one correction.
                // Example: typing "ab" then deleting "b" gives 3 keystrokes and 1 correction.
                OutlinedTextField(
                    value = note,
                    onValueChange = { v ->
                        // Sletting (grov heuristikk: et fall i tekstlengde).
                        if (v.length < note.length) corrections++
                        note = v; noteLen = v.length; keystrokes++
                        val now = System.currentTimeMillis()
                        if (lastKeyMs != 0L) intervals.add(now - lastKeyMs)
                        lastKeyMs = now
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Notat") },
                    minLines = 2,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextLight, unfocusedTextColor = TextLight,
                        cursorColor = Mint,
                        focusedBorderColor = GlassEdge, unfocusedBorderColor = GlassEdge,
                    ),
                )
                Text(
                    "Vi lagrer bare skrive-rytmen, aldri ordene. 🔒",
                    color = TextMuted, fontSize = 11.sp,
                )
            }

            // Dagens lille: tips valgt etter dag i året.
            val tips = remember { ctx.resources.getStringArray(R.array.daily_tips) }
            // Index is day-of-year modulo the array size; for example, day 45 with 7 tips gives
            // index 3. The array must not be empty.
            val tip = remember { tips[LocalDate.now().dayOfYear % tips.size] }
            Text("Dagens lille: $tip", color = MintSoft, fontSize = 14.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally))

            Text(stringResourceCompat(R.string.privacy_link), color = TextMuted, fontSize = 14.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally).clickable { onOpenPrivacy() })
        }
    }
}

@Composable private fun ClosingPulse(emoji: String, farewell: String, streak: Int) {
    val beat = rememberInfiniteTransition(label = "beat")
    // Grows from 0.86 to 1.16 over 480 ms and shrinks back again, repeating for as long as the
    // pulse is shown.
    val scale by beat.animateFloat(
        initialValue = 0.86f, targetValue = 1.16f,
        animationSpec = infiniteRepeatable(tween(480, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "scale",
    )
    Column(
        Modifier.fillMaxSize()
            .background(Brush.linearGradient(listOf(DeepTeal, DeepTeal2))),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 75 dp corner radius on a 150 dp box makes the shape a full circle. Scaling is applied
        // before the background, so the circle itself pulses.
        Box(
            Modifier.size(150.dp).scale(scale)
                .background(Mint.copy(alpha = 0.2f), RoundedCornerShape(75.dp))
                .border(3.dp, Mint, RoundedCornerShape(75.dp)),
            contentAlignment = Alignment.Center,
        ) { Text(emoji, fontSize = 62.sp) }
        Spacer(Modifier.height(22.dp))
        Text("${stringResourceCompat(R.string.anchor_saved)} ✓", color = Mint, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(farewell, color = TextLight, fontSize = 16.sp,
            modifier = Modifier.padding(horizontal = 32.dp))
        // Uses the same two-day threshold as the streak line on the main card.
        if (streak >= 2) {
            Spacer(Modifier.height(6.dp))
            val ctx = LocalContext.current
            Text(ctx.getString(R.string.streak_short, streak), color = AmberGlow, fontSize = 15.sp,
                fontWeight = FontWeight.Medium)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable private fun SensorChipRow() {
    // One chip for each stream recorded in the background (SleepActivityReceiver).
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
    ) {
        SensorChip("Bevegelse")
        SensorChip("Søvn")
    }
}

@Composable private fun SensorChip(label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(9.dp).background(Mint, RoundedCornerShape(5.dp)))
        Spacer(Modifier.size(6.dp))
        Text(label, color = MintSoft, fontSize = 13.sp, softWrap = false, maxLines = 1)
    }
}

/**
 * Shared frame for every card. Content is laid out in a column with 12 dp gaps. The tint parameter
 * defaults to the glass tint, and no caller here overrides it.
 */
@Composable private fun CardBox(
    tint: Color = GlassTint,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier.fillMaxWidth()
            .background(tint, RoundedCornerShape(20.dp))
            .border(1.dp, GlassEdge, RoundedCornerShape(20.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }
}

@Composable private fun AnchorButton(
    emoji: String, label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(76.dp)
            .border(if (selected) 2.dp else 0.dp, if (selected) Mint else Color.Transparent, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) Mint.copy(alpha = 0.2f) else GlassTint,
            contentColor = if (selected) Mint else TextLight,
        ),
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 6.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(emoji, fontSize = 26.sp)
            // Én linje uten bryting, så etiketten ikke deles.
            Text(
                label, fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/** Henter en streng via LocalContext. */
@Composable private fun stringResourceCompat(id: Int): String {
    // Reads the context from composition, so it can only be called inside composables and cannot
    // be used in click callbacks.
    return LocalContext.current.getString(id)
}
