package com.tordavo.calltracker.model

/** Call counters and talk seconds for one labelled bucket. */
data class TypeBucket(
    val label: String,
    val incoming: Int = 0,
    val outgoing: Int = 0,
    val missed: Int = 0,
    val rejected: Int = 0,
    val incomingSec: Long = 0,
    val outgoingSec: Long = 0,
)
