package com.tordavo.calltracker.data

/** Per-call metadata: disposition tag, free-text note, hidden flag,
 *  and an optional edited-call override (timestamp, duration, type). */
data class CallMeta(
    val callId: Long,
    val disposition: String? = null,
    val note: String? = null,
    val hidden: Boolean = false,
    val editTs: Long? = null,
    val editDuration: Long? = null,
    val editType: Int? = null,
)
