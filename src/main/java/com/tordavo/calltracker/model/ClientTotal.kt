/*
 * Holds a call count and total duration for one normalized number, shown by name or else by the
 * pretty number.
 */
package com.tordavo.calltracker.model

data class ClientTotal(
    val norm: String,
    val number: String,
    val name: String?,
    val calls: Int,
    val durationSec: Long
) {
    val displayName: String get() = if (name.isNullOrBlank()) Phone.pretty(number) else name
}
