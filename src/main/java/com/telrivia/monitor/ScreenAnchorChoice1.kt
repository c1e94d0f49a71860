/*
 * Builds the handler for anchor choice 1: it stores the choice, reports typing metrics, saves the
 * streak that onAnchor returns, then sets closing.
 */
package com.telrivia.monitor

import androidx.compose.runtime.MutableState

/**
 * Metrics are computed when the handler runs, not when it is built.
 */
internal fun ScreenAnchorChoice1(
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
    anchorChoiceDelegate.value = 1
    onTyping(screenTypingMetrics(intervals, keystrokesDelegate, correctionsDelegate, noteLenDelegate))
    streakNowDelegate.value = onAnchor(1)
    closingDelegate.value = true
}
