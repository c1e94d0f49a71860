package com.telrivia.monitor

import androidx.compose.runtime.MutableState

/**
 * Same as choice 1 with anchor value 2; metrics are reported before onAnchor runs, so they reflect
 * typing up to this tap.
 */
internal fun ScreenAnchorChoice2(
    onTyping: (TypingMetrics) -> Unit,
    onAnchor: (Int) -> Int,
    anchorChoiceDelegate: MutableState<Int?>,
    intervals: List<Long>,
    keystrokesDelegate: MutableState<Int>,
    correctionsDelegate: MutableState<Int>,
    noteLenDelegate: MutableState<Int>,
    streakNowDelegate: MutableState<Int>,
    closingDelegate: MutableState<Boolean>,
): () -> Unit = {
    setAnchorChoice(anchorChoiceDelegate,2)
    val typingMetrics = screenTypingMetrics(intervals, keystrokesDelegate, correctionsDelegate, noteLenDelegate)
    onTyping(typingMetrics)
    val streak = onAnchor(2)
    setStreakNow(streakNowDelegate,streak)
    setClosing(closingDelegate,true)
}
