/*
 * Builds the handler for anchor choice 3: it stores the choice, reports typing metrics, saves the
 * streak that onAnchor returns, then sets closing.
 */
package com.telrivia.monitor

import androidx.compose.runtime.MutableState

/**
 * The value 3 is both stored as the choice and passed to onAnchor.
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
    anchorChoiceDelegate.value = 3
    onTyping(screenTypingMetrics(intervals, keystrokesDelegate, correctionsDelegate, noteLenDelegate))
    streakNowDelegate.value = onAnchor(3)
    closingDelegate.value = true
}
