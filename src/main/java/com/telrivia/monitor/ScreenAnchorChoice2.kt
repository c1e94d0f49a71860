/*
 * Builds the handler for anchor choice 2: it stores the choice, reports typing metrics, saves the
 * streak that onAnchor returns, then sets closing.
 */
package com.telrivia.monitor

import androidx.compose.runtime.MutableState

/**
 * Counters and intervals are read when the handler runs, not when it is built.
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
    anchorChoiceDelegate.value = 2
    onTyping(screenTypingMetrics(intervals, keystrokesDelegate, correctionsDelegate, noteLenDelegate))
    streakNowDelegate.value = onAnchor(2)
    closingDelegate.value = true
}
