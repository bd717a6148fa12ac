/*
 * Checks the model's pure rules with plain JUnit, using a fixed zone and date. Day edges, weekdays
 * and hour buckets therefore do not depend on the machine running the tests. at turns a local date
 * and time in that zone into epoch millis. call builds CallRecords with only the fields the rules
 * read. Each test feeds such lists through CallStats, CountRules, Csv, Phone, Ranges, Durations,
 * CallType or Prefs.hhmm and compares the exact output.
 */
package com.tordavo.calltracker.model

import com.tordavo.calltracker.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/** The rules the jobs rest on: CallStats, CountRules, Csv, Phone, Ranges, Durations, CallType, Prefs.hhmm. */
class RulesTest {
    /**
     * Every range and bucket below is computed in this zone, matching at.
     */
    private val zone = ZoneId.of("Asia/Kolkata")
    private val day = LocalDate.of(2026, 12, 9) // a Wednesday

    /**
     * Local wall-clock time in zone, as epoch millis.
     */
    private fun at(d: LocalDate, h: Int, m: Int = 0) = d.atTime(h, m).atZone(zone).toInstant().toEpochMilli()
    private fun call(id: Long, number: String, type: Int, ts: Long, dur: Long = 0, name: String? = null) =
        CallRecord(id, number, name, type, ts, dur)

    @Test fun filterAndsEveryChipAndSortsNewestFirst() {
        val calls = listOf(
            call(1, "+91 98765 43210", CallType.INCOMING, at(day, 10), 40, "Bob Stone"),
            call(2, "9876543210", CallType.INCOMING, at(day, 12), 30),
            call(3, "011-2345", CallType.OUTGOING, at(day, 11), 90, "Alice"),
            call(4, "9876543210", CallType.ANSWERED_EXTERNALLY, at(day, 9), 100),
            call(5, "9876543210", CallType.INCOMING, at(day.minusDays(1), 9), 100))
        // From midnight of day to the next midnight.
        val today = Ranges.days(day, day, zone)
        // Group 1 takes answered-externally calls too; the range drops yesterday; newest first.
        assertEquals(listOf(2L, 1L, 4L), CallStats.filter(calls, CallStats.Filter(group = 1, range = today)).map { it.id })
        // The duration floor is strict: 30 s is dropped at minDurationSec 30.
        assertEquals(listOf(1L, 4L), CallStats.filter(calls, CallStats.Filter(1, today, 30)).map { it.id })
        // Digits in the query match the number whatever its formatting; letters match the name only.
        assertEquals(listOf(3L), CallStats.filter(calls, CallStats.Filter(query = "2345")).map { it.id })
        // The query is trimmed and matched without case.
        assertEquals(listOf(1L), CallStats.filter(calls, CallStats.Filter(query = " BOB ")).map { it.id })
        // No match gives an empty list.
        assertEquals(emptyList<Long>(), CallStats.filter(calls, CallStats.Filter(query = "carol")).map { it.id })
    }

    @Test fun summarizeCountsTypesTalkTimeAndClients() {
        val a = "+919876500001"; val b = "9876500002"; val c = "9876500003"
        val calls = listOf(
            call(1, a, CallType.INCOMING, at(day, 9), 100, "Asha"),
            call(2, a, CallType.OUTGOING, at(day, 10), 25),
            call(3, b, CallType.OUTGOING, at(day, 11), 0),          // rang out: not picked by the client
            call(4, b, CallType.MISSED, at(day, 12)),
            call(5, c, CallType.BLOCKED, at(day, 13)),
            call(6, c, CallType.VOICEMAIL, at(day, 14)),            // voicemail counts as missed
            call(7, a, CallType.OUTGOING, at(day.minusDays(1), 10), 999))
        // Call 7 is yesterday's, so six calls remain.
        val s = CallStats.summarize(calls, Ranges.days(day, day, zone), zone = zone)
        assertEquals(6, s.total)
        assertEquals(1, s.incoming); assertEquals(2, s.outgoing)
        // Call 4 and the voicemail are missed. The blocked call counts as rejected.
        assertEquals(2, s.missed); assertEquals(1, s.rejected)
        // b and c were missed and never connected; a was.
        assertEquals(2, s.neverAttended)
        // Only call 3: an outgoing call with 0 s.
        assertEquals(1, s.notPickedByClient)
        // a's two forms, +91 and plain, count as one client.
        assertEquals(3, s.uniqueClients)
        assertEquals(125, s.totalDurationSec); assertEquals(100, s.incomingDurationSec); assertEquals(25, s.outgoingDurationSec)
        // Two calls have talk time. The average 125 / 2 = 62.5 is truncated to 62.
        assertEquals(2, s.connectedCalls); assertEquals(62, s.avgDurationSec)
        // Call 1, at 100 s, is the longest.
        assertEquals(1L, s.longest?.id)
        // Each number has two calls in range. With the counts tied, the order here is a, b, c.
        assertEquals(listOf("9876500001" to 2, "9876500002" to 2, "9876500003" to 2), s.topByCount.map { it.norm to it.calls })
        // The display name comes from a's call that has one.
        assertEquals("Asha", s.topByCount[0].displayName)
        // Only a has talk time, so only a is ranked by duration.
        assertEquals(listOf("9876500001"), s.topByDuration.map { it.norm })
        // Exclusions and rules apply before anything is counted.
        val ruled = CallStats.summarize(calls, Ranges.days(day, day, zone), CountRules(excluded = setOf("9876500001")), zone)
        // Excluding a leaves calls 3 to 6. None connected, and the average is 0, not a division
        // error.
        assertEquals(4, ruled.total); assertEquals(0, ruled.connectedCalls); assertEquals(0, ruled.avgDurationSec)
    }

    @Test fun bucketsAreHourlyForADayAndDailyOtherwise() {
        val hours = CallStats.buckets(listOf(call(1, "1", 1, at(day, 6)), call(2, "1", 1, at(day, 13, 30))),
            Ranges.days(day, day, zone), zone)
        // The 8a–9p window widens to fit the 6am call.
        assertEquals("6a", hours.first().first); assertEquals("9p", hours.last().first)
        // 13:30 is counted in the 1 pm bucket.
        assertEquals(1, hours.first { it.first == "1p" }.second)
        // With no calls, the default 8a–9p window is used.
        assertEquals(listOf("8a", "9p"), CallStats.buckets(emptyList(), Ranges.days(day, day, zone), zone)
            .let { listOf(it.first().first, it.last().first) })
        val week = CallStats.buckets(listOf(call(1, "1", 1, at(day.minusDays(2), 10)), call(2, "1", 1, at(day.plusDays(9), 10))),
            Ranges.days(day.minusDays(2), day, zone), zone)
        // Monday through Wednesday, labelled by weekday. The call nine days after day is outside
        // the range and ignored.
        assertEquals(listOf("Mon" to 1, "Tue" to 0, "Wed" to 0), week)
        val month = CallStats.buckets(emptyList(), Ranges.days(day.withDayOfMonth(1), day, zone), zone)
        // A month-to-date range is labelled by day of month, from 1 to 9.
        assertEquals(listOf("1", "9"), listOf(month.first().first, month.last().first))
    }

    @Test fun typeBucketsSplitTheDayIntoFourBlocksAndLongerRangesIntoDays() {
        val calls = listOf(call(1, "1", CallType.INCOMING, at(day, 14, 30), 60), call(2, "1", CallType.OUTGOING, at(day, 1), 30),
            call(3, "1", CallType.MISSED, at(day, 19)), call(4, "1", CallType.REJECTED, at(day, 23)))
        val blocks = CallStats.typeBuckets(calls, Ranges.days(day, day, zone), zone = zone)
        // Four 6-hour blocks, each labelled by its start time.
        assertEquals(listOf("12:00 AM", "06:00 AM", "12:00 PM", "06:00 PM"), blocks.map { it.label })
        // The 14:30 incoming call falls in the noon block, and its 60 s is carried there too.
        assertEquals(TypeBucket("12:00 PM", 1, 0, 0, 0, 60, 0), blocks[2])
        assertEquals(TypeBucket("12:00 AM", 0, 1, 0, 0, 0, 30), blocks[0])
        // Both 19:00 and 23:00 fall in the 6 pm block: one missed, one rejected.
        assertEquals(TypeBucket("06:00 PM", 0, 0, 1, 1, 0, 0), blocks[3])
        val days = CallStats.typeBuckets(calls, Ranges.days(day.minusDays(1), day, zone), zone = zone)
        // A two-day range switches to one bucket per day.
        assertEquals(listOf("Tue", "Wed"), days.map { it.label })
        // All four of Wednesday's calls land in its bucket.
        assertEquals(4, days[1].let { it.incoming + it.outgoing + it.missed + it.rejected })
    }

    @Test fun hourlyCountsOnlyCallsInRangeThatPassTheRules() {
        val calls = listOf(call(1, "1", 1, at(day, 10)), call(2, "1", 1, at(day, 10, 59)), call(3, "2", 1, at(day, 22)),
            call(4, "1", 1, at(day.minusDays(1), 10)))
        val h = CallStats.hourly(calls, Ranges.days(day, day, zone), CountRules(workHoursOnly = true), zone)
        // 10:00 and 10:59 share hour 10. 22:00 is outside default work hours, and yesterday's call
        // is out of range.
        assertEquals(2, h[10]); assertEquals(0, h[22]); assertEquals(2, h.sum())
    }

    @Test fun missedNotCalledBackKeepsOnlyNumbersNotReachedSinceTheirLastMiss() {
        val calls = listOf(
            call(1, "9000000001", CallType.MISSED, at(day, 9), name = "Ravi"),
            call(2, "9000000001", CallType.INCOMING, at(day, 8), 30),       // reached before the miss
            call(3, "9000000001", CallType.REJECTED, at(day, 10)),
            call(4, "9000000002", CallType.MISSED, at(day, 9)),
            call(5, "9000000002", CallType.OUTGOING, at(day, 9, 5)),          // called back, unanswered
            call(6, "9000000003", CallType.MISSED, at(day, 11)),
            call(7, "9000000003", CallType.INCOMING, at(day, 12), 20),       // reached after
            call(8, "9000000004", CallType.MISSED, at(day.minusDays(5), 11)),
            call(9, "", CallType.MISSED, at(day, 11)))
        val leads = CallStats.missedNotCalledBack(calls)
        // 0000001's latest miss, at 10:00, follows its 8:00 answer. 0000002 was called back, even
        // though unanswered, and 0000003 was reached after its miss, so both drop out. 0000004
        // stays despite its age, and the empty number is skipped.
        assertEquals(listOf("9000000001", "9000000004"), leads.map { it.norm })
        val ravi = leads[0]
        // The missed and the rejected call both count. The latest miss is the 10:00 rejection.
        assertEquals(2, ravi.missedCount); assertEquals(at(day, 10), ravi.lastMissedAt)
        // The earlier 8:00 call still marks it as ever connected.
        assertTrue(ravi.everConnected); assertEquals("Ravi", ravi.displayName)
        // With no name, the display falls back to the pretty-printed number.
        assertFalse(leads[1].everConnected); assertEquals("90000 00004", leads[1].displayName)
        // since drops numbers whose latest miss is older; work hours and Sundays do not apply to leads.
        assertEquals(listOf("9000000001"), CallStats.missedNotCalledBack(calls, since = at(day, 0)).map { it.norm })
        // Work hours of 23:00–23:30 and skipping Sundays would reject every call, yet both leads
        // remain.
        assertEquals(2, CallStats.missedNotCalledBack(calls, CountRules(workHoursOnly = true, workStart = LocalTime.of(23, 0),
            workEnd = LocalTime.of(23, 30), skipSundays = true)).size)
        // Exclusions do apply to leads.
        assertEquals(1, CallStats.missedNotCalledBack(calls, CountRules(excluded = setOf("9000000004"))).size)
    }

    @Test fun countRulesWorkHoursOvernightSundaysAndExclusions() {
        val sunday = LocalDate.of(2026, 12, 13)
        val nine = CountRules(workHoursOnly = true)
        assertTrue(nine.accepts(call(1, "1", 1, at(day, 9)), zone))
        assertFalse(nine.accepts(call(1, "1", 1, at(day, 20)), zone))
        // 9:00 is accepted and 8:59 is not, so the default start is inclusive at 9:00.
        assertFalse(nine.accepts(call(1, "1", 1, at(day, 8, 59)), zone))
        // A start later than the end wraps past midnight: 23:30 and 5:59 are in, noon is out.
        val night = CountRules(workHoursOnly = true, workStart = LocalTime.of(22, 0), workEnd = LocalTime.of(6, 0))
        assertTrue(night.accepts(call(1, "1", 1, at(day, 23, 30)), zone))
        assertTrue(night.accepts(call(1, "1", 1, at(day, 5, 59)), zone))
        assertFalse(night.accepts(call(1, "1", 1, at(day, 12)), zone))
        // 13 Dec 2026 is a Sunday.
        assertFalse(CountRules(skipSundays = true).accepts(call(1, "1", 1, at(sunday, 12)), zone))
        assertTrue(CountRules(skipSundays = true).accepts(call(1, "1", 1, at(day, 12)), zone))
        // The call's number is normalized before it is checked against the excluded set.
        assertFalse(CountRules(excluded = setOf("9876543210")).accepts(call(1, "+91 98765-43210", 1, at(day, 12)), zone))
        // Default rules accept any time on any day.
        assertTrue(CountRules().accepts(call(1, "1", 1, at(sunday, 3)), zone))
    }

    @Test fun csvEscapesFieldsAndWritesEditedColumnsOnlyForEditedRows() {
        assertEquals("", Csv.esc(null)); assertEquals("plain", Csv.esc("plain"))
        assertEquals("\"a,b\"", Csv.esc("a,b")); assertEquals("\"say \"\"hi\"\"\"", Csv.esc("say \"hi\""))
        // A CR or LF alone also forces quoting.
        assertEquals("\"two\nlines\"", Csv.esc("two\nlines")); assertEquals("\"cr\r\"", Csv.esc("cr\r"))
        val edited = CallRecord(7, "9876543210", "Neha, Sales", CallType.OUTGOING, at(day, 15, 4), 3725, edited = true)
        val plain = CallRecord(8, "9000000001", null, CallType.BLOCKED, at(day, 9), 0)
        val lead = LeadInfo("9876543210", tag = "Hot", project = "Tower B", notes = "wants \"3BHK\"", followUpAt = at(day, 18))
        val orig = CallRecord(7, "9876543210", null, CallType.MISSED, at(day, 15, 0, ), 0)
        // Leads are keyed by normalized number, and originals by call id.
        val doc = Csv.build(listOf(edited, plain), mapOf("9876543210" to lead), zone, mapOf(7L to orig))
        assertTrue(doc.startsWith("\uFEFFDate,Time,Name,Number,Type,"))
        val lines = doc.removePrefix("\uFEFF").split("\r\n")
        // A header, two rows and the empty piece after the final CRLF.
        assertEquals(4, lines.size); assertEquals("", lines[3])
        // The blocked call is written as Rejected, and 0 s as 00:00:00. With no lead, those
        // columns are blank, and the edited flag is "No" with empty original columns.
        assertEquals("09-12-2026,09:00:00,,9000000001,Rejected,0,00:00:00,,,,,No,,,", lines[1])
        // 3725 s becomes 01:02:05, and the follow-up is written to the minute. The edited flag is
        // "Yes", followed by the original time 15:00:00, 0 s and Missed.
        assertEquals("09-12-2026,15:04:00,\"Neha, Sales\",9876543210,Outgoing,3725,01:02:05,Hot,Tower B,\"wants \"\"3BHK\"\"\"," +
            "09-12-2026 18:00,Yes,09-12-2026 15:00:00,0,Missed", lines[2])
    }

    @Test fun phoneNormalizesFormatsAndBuildsWhatsAppNumbers() {
        // The +91 prefix and non-digits are dropped, and null gives an empty string.
        assertEquals("9876543210", Phone.normalize("+91 98765-43210")); assertEquals("", Phone.normalize(null))
        assertEquals("12345", Phone.normalize("12-345"))
        // Ten digits gain 91, a leading 0 is replaced by 91, and a 91-prefixed number is kept.
        assertEquals("919876543210", Phone.forWhatsApp("98765 43210"))
        assertEquals("919876543210", Phone.forWhatsApp("09876543210"))
        assertEquals("919876543210", Phone.forWhatsApp("919876543210"))
        assertEquals("447700900123", Phone.forWhatsApp("+44 7700 900123"))
        // Another country's code is kept, whether written with + or 00.
        assertEquals("447700900123", Phone.forWhatsApp("00447700900123"))
        // Ten digits are grouped 5 + 5, and the +91 form is kept with its country code.
        assertEquals("98765 43210", Phone.pretty("9876543210")); assertEquals("+91 98765 43210", Phone.pretty("+91-9876543210"))
        // A blank number shows as "Private number", and a service code passes through unchanged.
        assertEquals("Private number", Phone.pretty(" ")); assertEquals("*123#", Phone.pretty("*123#"))
    }

    @Test fun rangesFollowTheCalendar() {
        val noon = at(day, 12)
        // TODAY runs from midnight to the next midnight.
        assertEquals(TimeRange(at(day, 0), at(day.plusDays(1), 0)), Ranges.of(Period.TODAY, noon, zone))
        assertEquals(TimeRange(at(day.minusDays(1), 0), at(day, 0)), Ranges.of(Period.YESTERDAY, noon, zone))
        // Wednesday's week starts on Monday, 7 Dec.
        assertEquals(at(LocalDate.of(2026, 12, 7), 0), Ranges.of(Period.WEEK, noon, zone).startMillis)
        assertEquals(TimeRange(at(LocalDate.of(2026, 12, 7), 0), at(LocalDate.of(2026, 12, 8), 0)),
            Ranges.of(Period.WEEK, at(LocalDate.of(2026, 12, 7), 12), zone))
        assertEquals(at(LocalDate.of(2026, 12, 1), 0), Ranges.of(Period.MONTH, noon, zone).startMillis)
        val r = Ranges.of(Period.TODAY, noon, zone)
        // Ranges are half-open: the start is inside and the end is not.
        assertTrue(r.contains(r.startMillis)); assertFalse(r.contains(r.endMillis))
        // Entries run in declaration order, and each has a display label.
        assertEquals(listOf("Today", "Yesterday", "This week", "This month", "Custom"), Period.getEntries().map { (it as Period).label })
    }

    @Test fun durationsCallTypesAndTimesOfDayFormat() {
        // 59 s pads to 00:00:59.
        assertEquals("25:01:01", Durations.hms(90061)); assertEquals("00:00:59", Durations.hms(59))
        assertEquals("0s", Durations.short(0)); assertEquals("0s", Durations.short(-5)); assertEquals("45s", Durations.short(45))
        assertEquals("2m 5s", Durations.short(125)); assertEquals("1h 2m", Durations.short(3725))
        // Codes 5 and 6 both read Rejected; 7 and 8 read Other.
        assertEquals(listOf("Incoming", "Outgoing", "Missed", "Voicemail", "Rejected", "Rejected", "Other", "Other"),
            (1..8).map { CallType.label(it) })
        // 7 groups with incoming, 4 and 8 with missed, and 6 with 5.
        assertEquals(listOf(1, 2, 3, 3, 5, 5, 1, 3), (1..8).map { CallType.group(it) })
        // The input is minutes since midnight: 750 = 12 × 60 + 30 gives 12:30 PM, and 545 = 9 × 60
        // + 5 gives 9:05 AM.
        assertEquals(listOf("12:00 AM", "12:30 PM", "8:00 PM", "9:05 AM"), listOf(0, 750, 1200, 545).map { Prefs.hhmm(it) })
    }
}
