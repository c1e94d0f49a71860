package com.telrivia.monitor

import androidx.compose.runtime.MutableState

// Accessors for the MutableState that Screen's extracted handlers are given: each reads or writes
// the value it holds.

internal fun setAnchorChoice(delegate: MutableState<Int?>, value: Int?) { delegate.value = value }

internal fun setStreakNow(delegate: MutableState<Int>, value: Int) { delegate.value = value }

internal fun setClosing(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

internal fun setDidConsent(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

internal fun getNote(delegate: MutableState<String>): String = delegate.value

internal fun setNote(delegate: MutableState<String>, value: String) { delegate.value = value }

internal fun setNoteLen(delegate: MutableState<Int>, value: Int) { delegate.value = value }

internal fun getLastKeyMs(delegate: MutableState<Long>): Long = delegate.value

internal fun setLastKeyMs(delegate: MutableState<Long>, value: Long) { delegate.value = value }

internal fun getKeystrokes(delegate: MutableState<Int>): Int = delegate.value

internal fun setKeystrokes(delegate: MutableState<Int>, value: Int) { delegate.value = value }

internal fun getCorrections(delegate: MutableState<Int>): Int = delegate.value

internal fun setCorrections(delegate: MutableState<Int>, value: Int) { delegate.value = value }
