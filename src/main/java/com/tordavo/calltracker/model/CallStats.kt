package com.tordavo.calltracker.model

import android.provider.CallLog
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Pure analytics over a list of calls. Every method is deterministic and
 * timezone-aware so the same data always yields the same numbers.
 *
 * Call groups from CallType.group: 1 incoming, 2 outgoing, 3 missed, 5 rejected or blocked.
 */
object CallStats {

    /** Calls per bucket for [range] — hourly for a single day, daily after that. */
    fun buckets(
        calls: List<CallRecord>,
        range: TimeRange,
        zone: ZoneId,
    ): List<Pair<String, Int>> {
        // Rounds the span to the nearest whole day by adding half a day before dividing, so a 23-
        // or 25-hour day across a clock change still counts as 1. A 7 × 24-hour range gives 7. An
        // empty range gives 0 and falls into the hourly branch.
        val days = (((range.endMillis - range.startMillis) + 86_400_000L / 2) / 86_400_000L).toInt()
        return if (days <= 1) {
            val hours = IntArray(24)
            // No range check happens here. Every call passed in is counted by its local hour in
            // zone.
            calls.forEach { hours[Instant.ofEpochMilli(it.timestamp).atZone(zone).hour]++ }
            // Always show the 8am-9pm waking day, widening only to fit any calls outside it.
            val first = (hours.indexOfFirst { it > 0 }.takeIf { it >= 0 } ?: 8)
                .coerceAtMost(8)
            // With no calls the window is exactly 8..21. A 6am call widens it to 6..21.
            val last = (hours.indexOfLast { it > 0 }.takeIf { it >= 0 } ?: 21)
                .coerceAtLeast(21)
            (first..last).map { h ->
                val label = when {
                    h == 0 -> "12a"
                    h < 12 -> "${h}a"
                    h == 12 -> "12p"
                    else -> "${h - 12}p"
                }
                Pair(label, hours[h])
            }
        } else {
            val start = Instant.ofEpochMilli(range.startMillis).atZone(zone).toLocalDate()
            val counts = IntArray(days)
            calls.forEach {
                val day = ChronoUnit.DAYS.between(start, Instant.ofEpochMilli(it.timestamp).atZone(zone).toLocalDate()).toInt()
                // Calls before the start date or past the last rounded day are skipped.
                if (day in counts.indices) counts[day]++
            }
            (0 until days).map { i ->
                val d = start.plusDays(i.toLong())
                // Up to a week, weekday names; longer ranges use plain day-of-month numbers.
                val label = if (days <= 7) {
                    // "MONDAY" becomes "Mon".
                    d.dayOfWeek.name.take(3).lowercase().replaceFirstChar { it.uppercase() }
                } else {
                    d.dayOfMonth.toString()
                }
                Pair(label, counts[i])
            }
        }
    }

    /** The range plus every refinement chip. */
    data class Filter(
        /** Talk-state group to keep - one of the CallType.group values - or null for all. */
        val group: Int? = null,
        val range: TimeRange? = null,
        /** Drop calls at or under this duration; uses the real talked time, not the connected flag. */
        val minDurationSec: Long = 0,
        /** Matched against the contact name, or the number's digits against the query's digits. Empty = skip. */
        val query: String = "",
    )

    /** Apply the filter chips: all conditions ANDed, nulls mean off, newest first. */
    fun filter(all: List<CallRecord>, f: Filter): List<CallRecord> {
        /**
         * A query with no digits, like "bob", leaves qDigits empty, so only the name can match.
         */
        val q = f.query.trim().lowercase()
        // Match the number on digits alone, so formatting in the query or the log doesn't matter.
        val qDigits = q.filter { it.isDigit() }
        return all.filter { call ->
            if (f.group != null && CallType.group(call.type) != f.group) return@filter false
            if (f.range != null && !f.range.contains(call.timestamp)) return@filter false
            // The comparison is strict, so minDurationSec = 30 keeps calls of 31 s and longer. A
            // value of 0 turns the check off.
            if (f.minDurationSec > 0 && call.durationSec <= f.minDurationSec) return@filter false
            if (q.isNotEmpty()) {
                val nameHit = call.name?.lowercase()?.contains(q) == true
                val numHit = qDigits.isNotEmpty() &&
                    call.number.filter { it.isDigit() }.contains(qDigits)
                if (!nameHit && !numHit) return@filter false
            }
            true
        }.sortedByDescending { it.timestamp }
    }

    /** Counts per hour-of-day (0-23). */
    fun hourly(
        all: List<CallRecord>,
        range: TimeRange,
        rules: CountRules = CountRules(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): IntArray {
        val hours = IntArray(24)
        all.filter { range.contains(it.timestamp) && rules.accepts(it, zone) }
            .forEach { hours[Instant.ofEpochMilli(it.timestamp).atZone(zone).hour]++ }
        return hours
    }

    /**
     * Numbers whose latest missed or blocked call (at or after [since]) was followed by no
     * outgoing or connected call, newest miss first.
     */
    fun missedNotCalledBack(
        all: List<CallRecord>,
        rules: CountRules = CountRules(),
        since: Long = 0L,
    ): List<MissedLead> {
        // Same rules, without the work-hours and Sunday filters.
        val leadRules = rules.copy(workHoursOnly = false, skipSundays = false)
        // Calls with an empty normalised number can't be grouped, so they never become leads.
        return all.filter { it.norm.isNotEmpty() && leadRules.accepts(it) }
            .groupBy { it.norm }
            .mapNotNull { (norm, unsorted) ->
                val calls = unsorted.sortedBy { it.timestamp }
                val lastMissed = calls.lastOrNull { CallType.group(it.type).let { g -> g == 3 || g == 5 } }
                // Only the latest miss is tested against since, so older misses before it don't
                // matter.
                if (lastMissed == null || lastMissed.timestamp < since) return@mapNotNull null
                // Called back or reached after the last miss: not a lead any more.
                if (calls.any { it.timestamp > lastMissed.timestamp && (it.type == CallLog.Calls.OUTGOING_TYPE || it.connected) }) {
                    return@mapNotNull null
                }
                // Any reach found here is earlier than lastMissed, because later reaches were
                // already rejected above.
                val lastReached = calls.lastOrNull { it.connected || it.type == CallLog.Calls.OUTGOING_TYPE }
                // Misses since the number was last reached.
                val missedSince = calls.count {
                    CallType.group(it.type).let { g -> g == 3 || g == 5 } &&
                        (lastReached == null || it.timestamp > lastReached.timestamp)
                }
                MissedLead(
                    norm,
                    lastMissed.number,
                    calls.lastOrNull { !it.name.isNullOrBlank() }?.name,
                    missedSince,
                    lastMissed.timestamp,
                    calls.any { it.connected },
                )
            }
            .sortedByDescending { it.lastMissedAt }
    }

    /** Totals, per-client rankings and activity buckets for the calls in [range] that pass [rules]. */
    fun summarize(
        all: List<CallRecord>,
        range: TimeRange,
        rules: CountRules = CountRules(),
        zone: ZoneId = ZoneId.systemDefault(),
        limit: Int = 10,
    ): Summary {
        val calls = all.filter { range.contains(it.timestamp) && rules.accepts(it, zone) }
        val incoming = calls.filter { CallType.group(it.type) == 1 }
        val outgoing = calls.filter { CallType.group(it.type) == 2 }
        val missed = calls.count { CallType.group(it.type) == 3 }
        val blocked = calls.count { CallType.group(it.type) == 5 }

        // A lead you never called back: a number with a missed or blocked call and no connected call.
        val neverCalledBack = calls
            .filter { it.norm.isNotEmpty() }
            .groupBy { it.norm }
            .count { (_, c) -> c.firstOrNull { CallType.group(it.type).let { g -> g == 3 || g == 5 } } != null && c.none { it.connected } }

        val answered = calls.filter { it.connected }
        val outDur = outgoing.sumOf { it.durationSec }
        val incDur = incoming.sumOf { it.durationSec }
        // Talk time covers outgoing and incoming only, so missed and blocked durations never add
        // to it.
        val totalDur = outDur + incDur

        val grouped = calls.filter { it.norm.isNotEmpty() }.groupBy { it.norm }
        // The display number comes from the newest call. The name comes from the first call in
        // list order that has a non-blank one.
        val totals = grouped.map { (_, c) ->
            // Show the human name when the log knows one rather than a bare number.
            ClientTotal(
                c.first().norm,
                c.maxBy { it.timestamp }.number,
                c.firstNotNullOfOrNull { it.name?.takeIf { n -> n.isNotBlank() } },
                c.size,
                c.sumOf { it.durationSec },
            )
        }

        // The average uses integer division over all connected calls, e.g. 125 s over 2 answered
        // calls gives 62.
        return Summary(
            calls.size,
            incoming.size,
            outgoing.size,
            missed,
            blocked,
            neverCalledBack,
            outgoing.count { it.durationSec == 0L },
            grouped.size,
            totalDur,
            incDur,
            outDur,
            answered.size,
            if (answered.isEmpty()) 0 else totalDur / answered.size,
            answered.maxByOrNull { it.durationSec },
            totals.sortedWith(compareByDescending<ClientTotal> { it.calls }.thenByDescending { it.durationSec }).take(limit),
            totals.filter { it.durationSec > 0 }.sortedWith(compareByDescending<ClientTotal> { it.durationSec }.thenByDescending { it.calls }).take(limit),
            buckets(calls, range, zone),
        )
    }

    /**
     * Outgoing, incoming, missed and other counts bucketed over time, plus the talk time
     * behind outgoing and incoming calls.
     *
     * Buckets are four six-hour blocks for a single day, daily otherwise.
     */
    fun typeBuckets(
        all: List<CallRecord>,
        range: TimeRange,
        rules: CountRules = CountRules(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<TypeBucket> {
        val calls = all.filter { range.contains(it.timestamp) && rules.accepts(it, zone) }
        // Same rounding as in buckets, but floored at 1 so a zero-length range still gets the four
        // six-hour blocks rather than empty arrays.
        val days = ((range.endMillis - range.startMillis + 86_400_000L / 2) / 86_400_000L)
            .toInt().coerceAtLeast(1)

        // Six-hour blocks for a single day, daily after. Stored in parallel arrays so counting is one pass.
        val n = if (days <= 1) 4 else days // 4 six-hour blocks for a single day
        val labels = if (days <= 1) listOf("12:00 AM", "06:00 AM", "12:00 PM", "06:00 PM")
        else if (days <= 7) {
            (0 until n).map { i ->
                val d = range.startMillis.let {
                    java.time.Instant.ofEpochMilli(it).atZone(zone).toLocalDate()
                }.plusDays(i.toLong())
                d.dayOfWeek.name.take(3).lowercase().replaceFirstChar { it.uppercase() }
            }
        } else {
            (0 until n).map { i ->
                val d = range.startMillis.let {
                    java.time.Instant.ofEpochMilli(it).atZone(zone).toLocalDate()
                }.plusDays(i.toLong())
                d.dayOfMonth.toString()
            }
        }
        val out = IntArray(n); val inc = IntArray(n); val miss = IntArray(n); val other = IntArray(n)
        val incSec = LongArray(n); val outSec = LongArray(n)

        val rangeStart = range.startMillis.let {
            java.time.Instant.ofEpochMilli(it).atZone(zone).toLocalDate()
        }
        for (c in calls) {
            val t = java.time.Instant.ofEpochMilli(c.timestamp).atZone(zone)
            // Maps the local hour onto the four blocks, e.g. 14:30 gives 14 / 6 = 2, the "12:00
            // PM" block.
            val idx = if (days <= 1) t.hour / 6
            else ChronoUnit.DAYS.between(rangeStart, t.toLocalDate()).toInt()
            // Calls dated before the range's first local day, or after the last rounded day, are
            // dropped instead of overflowing the arrays.
            if (idx !in 0 until n) continue
            // Blocked calls (group 5) and any unknown group land in "other".
            when (CallType.group(c.type)) {
                1 -> { inc[idx]++; incSec[idx] += c.durationSec }
                2 -> { out[idx]++; outSec[idx] += c.durationSec }
                3 -> miss[idx]++
                else -> other[idx]++
            }
        }
        return (0 until n).map { i ->
            TypeBucket(labels[i], inc[i], out[i], miss[i], other[i], incSec[i], outSec[i])
        }
    }
}
