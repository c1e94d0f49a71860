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
    if (s.length != getNote(noteDelegate).length) {
        // The first keystroke only sets the timestamp, so n length changes yield n-1 intervals.
        if (getLastKeyMs(lastKeyMsDelegate) > 0) intervals.add(now - getLastKeyMs(lastKeyMsDelegate))
        setLastKeyMs(lastKeyMsDelegate,now)
        setKeystrokes(keystrokesDelegate,getKeystrokes(keystrokesDelegate) + 1)
        // Compared against the old note, which is still unchanged here because setNote runs
        // afterwards.
        if (s.length < getNote(noteDelegate).length) {setCorrections(correctionsDelegate,getCorrections(correctionsDelegate) + 1)}
    }
    setNote(noteDelegate,s)
    setNoteLen(noteLenDelegate,s.length)
}
