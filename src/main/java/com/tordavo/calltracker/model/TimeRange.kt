package com.tordavo.calltracker.model

/** Half-open range [startMillis, endMillis). */
data class TimeRange(val startMillis: Long, val endMillis: Long) {
    /**
     * A timestamp equal to endMillis belongs to the next range, not this one.
     */
    fun contains(ts: Long) = ts >= startMillis && ts < endMillis
}
