package com.tordavo.calltracker.model

/** A number with missed calls: how often it was missed, when last, and whether it ever connected. */
data class MissedLead(
    val norm: String,
    val number: String,
    val name: String?,
    val missedCount: Int,
    val lastMissedAt: Long,
    val everConnected: Boolean,
) {
    /**
     * A blank saved name falls back to the formatted number.
     */
    val displayName: String get() = name?.takeIf { it.isNotBlank() } ?: Phone.pretty(number)
}
