package com.telrivia.monitor.data

/**
 * Canonical event: 1 line of NDJSON.
 * `payload` is an open map per event type.
 */
data class OmdEvent(
    val schema: Int = 1,
    val studyId: String,
    val deviceId: String,
    val type: String,
    val tsEpochMs: Long,
    val tzOffsetMin: Int,
    val payload: Map<String, Any?> = emptyMap(),
)
