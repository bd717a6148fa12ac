package com.tordavo.calltracker.model


/** Aggregated call metrics. */
data class Summary(
    val total: Int,
    val incoming: Int,
    val outgoing: Int,
    val missed: Int,
    val rejected: Int,
    val neverAttended: Int,
    val notPickedByClient: Int,
    val uniqueClients: Int,
    val totalDurationSec: Long,
    val incomingDurationSec: Long,
    val outgoingDurationSec: Long,
    val connectedCalls: Int,
    val avgDurationSec: Long,
    val longest: CallRecord?,
    val topByCount: List<ClientTotal>,
    val topByDuration: List<ClientTotal>,
    val buckets: List<Pair<String, Int>>,
)
