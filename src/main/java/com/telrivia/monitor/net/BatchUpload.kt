package com.telrivia.monitor.net

import com.telrivia.monitor.data.OmdEvent

/** One upload: the events of a detached spool batch with the study and device they belong to. */
data class BatchUpload(
    val studyId: String,
    val deviceId: String,
    val events: List<OmdEvent>,
)
