/*
 * Turns a named Period and an anchor timestamp into a half-open TimeRange of epoch millis; of
 * picks the calendar days in the zone, and days converts them to midnight boundaries.
 */
package com.tordavo.calltracker.model

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/** Calendar-aware time range helpers. */
object Ranges {
    /**
     * The end is the day after to at midnight, so all of to falls inside the half-open range.
     */
    fun days(from: LocalDate, to: LocalDate, zone: ZoneId = ZoneId.systemDefault()) = TimeRange(
        from.atStartOfDay(zone).toInstant().toEpochMilli(),
        to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    )

    fun of(p: Period, anchor: Long, zone: ZoneId = ZoneId.systemDefault()): TimeRange {
        val today = Instant.ofEpochMilli(anchor).atZone(zone).toLocalDate()
        return when (p) {
            Period.TODAY -> days(today, today, zone)
            Period.YESTERDAY -> days(today.minusDays(1), today.minusDays(1), zone)
            Period.WEEK -> {
                // A Wednesday anchor gives Monday through Wednesday; a Monday anchor gives just
                // that Monday.
                val start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                days(start, today, zone)
            }
            Period.MONTH -> days(today.withDayOfMonth(1), today, zone)
            Period.CUSTOM -> days(today, today, zone)
        }
    }
}
