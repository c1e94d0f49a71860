package com.telrivia.monitor

import androidx.compose.runtime.MutableState

/**
 * Same as choice 1 with anchor value 3; closing is set last, after the streak is stored.
 */
internal fun ScreenAnchorChoice3(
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
    setAnchorChoice(anchorChoiceDelegate,3)
    val typingMetrics = screenTypingMetrics(intervals, keystrokesDelegate, correctionsDelegate, noteLenDelegate)
    onTyping(typingMetrics)
    val streak = onAnchor(3)
    setStreakNow(streakNowDelegate,streak)
    setClosing(closingDelegate,true)
}
