/*
 * Summarizes typing from interval timings and counter states alone, never reading the note text.
 */
package com.telrivia.monitor

import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

data class TypingMetrics(
    val chars: Int,
    val keystrokes: Int,
    val medianIntervalMs: Int,
    val correctionPct: Int,
)

/**
 * Derive the keystroke-timing metrics purely from inter-key intervals and
 * counters — never from content.
 */
internal fun screenTypingMetrics(intervals: List<Long>, keystrokesDelegate: MutableState<Int>, correctionsDelegate: MutableState<Int>, noteLenDelegate: MutableState<Int>): TypingMetrics {
    val sorted = intervals.sorted()
    /**
     * Takes the upper middle: [90, 120, 150, 300] gives index 2, so 150. An empty list gives 0.
     */
    val median = if (sorted.isEmpty()) 0 else sorted[sorted.size / 2].toInt()
    /**
     * 3 corrections over 40 keystrokes is 7.5%, rounded to 8. Zero keystrokes gives 0.
     */
    return TypingMetrics(
        chars = noteLenDelegate.value,
        keystrokes = keystrokesDelegate.value,
        medianIntervalMs = median,
        correctionPct = if (keystrokesDelegate.value == 0) 0
        else ((correctionsDelegate.value.toDouble() / keystrokesDelegate.value) * 100).roundToInt(),
    )
}
