/*
 * Decides whether a call is counted. Excluded normalized numbers are rejected first. Sunday and
 * work-hours checks run only when one of those filters is on, and they use the call's time in the
 * given zone.
 */
package com.tordavo.calltracker.model

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/** Filters applied when counting calls. Defaults = off. */
data class CountRules(
    val workHoursOnly: Boolean = false,
    val workStart: LocalTime = LocalTime.of(9, 0),
    val workEnd: LocalTime = LocalTime.of(20, 0),
    val skipSundays: Boolean = false,
    /** Excluded caller numbers, normalized (see [Phone.normalize]). */
    val excluded: Set<String> = emptySet()
) {
    fun accepts(c: CallRecord, zone: ZoneId = ZoneId.systemDefault()): Boolean {
        if (excluded.contains(c.norm)) return false
        if (workHoursOnly || skipSundays) {
            val zdt = Instant.ofEpochMilli(c.timestamp).atZone(zone)
            // ISO numbering makes Sunday day 7.
            if (skipSundays && zdt.dayOfWeek.value == 7) return false
            if (workHoursOnly) {
                val t = zdt.toLocalTime()
                // Start is inclusive and end exclusive. A start after the end wraps past midnight,
                // so 22:00–06:00 accepts 23:30 and 05:59 but rejects 12:00. Equal start and end
                // accept nothing.
                val inside = if (workStart <= workEnd) t >= workStart && t < workEnd
                             else t >= workStart || t < workEnd   // overnight window
                if (!inside) return false
            }
        }
        return true
    }
}
