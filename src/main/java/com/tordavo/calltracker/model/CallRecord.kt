/*
 * Holds one call-log entry and derives from it a display name, the normalized number used as a
 * lookup key, and whether the call connected.
 */
package com.tordavo.calltracker.model

data class CallRecord(
    val id: Long = 0,
    val number: String,
    val name: String?,
    val type: Int,
    val timestamp: Long,
    val durationSec: Long,
    /** True if the record was edited. */
    val edited: Boolean = false,
    /** SIM slot; 0 by default. */
    val sim: Int = 0
) {
    /**
     * A call counts as connected only with a positive duration and a type of 1 or 2.
     */
    val connected get() = durationSec > 0 && (type == 1 || type == 2)

    val displayName: String get() = if (name.isNullOrBlank()) Phone.pretty(number) else name

    val norm: String get() = Phone.normalize(number)
}
