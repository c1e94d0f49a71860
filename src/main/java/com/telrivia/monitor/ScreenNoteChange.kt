package com.telrivia.monitor

import androidx.compose.runtime.MutableState

/**
 * Text-field input: on every length change record the inter-key interval and count
 * a keystroke; a shortening of the text also counts as a correction.
 */
internal fun ScreenNoteChange(
    intervals: MutableList<Long>,
    noteDelegate: MutableState<String>,
    lastKeyMsDelegate: MutableState<Long>,
    keystrokesDelegate: MutableState<Int>,
    correctionsDelegate: MutableState<Int>,
    noteLenDelegate: MutableState<Int>,
): (String) -> Unit = { s ->
    val now = System.currentTimeMillis()
    if (s.length != noteDelegate.value.length) {
        // The first keystroke only sets the timestamp, so n length changes yield n-1 intervals.
        if (lastKeyMsDelegate.value > 0) intervals.add(now - lastKeyMsDelegate.value)
        lastKeyMsDelegate.value = now
        keystrokesDelegate.value++
        // Compared against the old note, which is still unchanged here because noteDelegate is set
        // afterwards.
        if (s.length < noteDelegate.value.length) correctionsDelegate.value++
    }
    noteDelegate.value = s
    noteLenDelegate.value = s.length
}
