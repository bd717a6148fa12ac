/*
 * Renders calls as CSV text with CRLF line endings and one row per call in timestamp order. Each
 * row is joined to its lead details by normalized number and, if edited, to its pre-edit record by
 * id. All times are formatted in the given zone.
 */
package com.tordavo.calltracker.model

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object Csv {
    /**
     * Null becomes an empty field. A value containing a comma, quote, CR or LF is wrapped in
     * quotes with inner quotes doubled, so a"b becomes "a""b".
     */
    fun esc(s: String?): String {
        val v = s ?: ""
        return if (v.any { it == ',' || it == '"' || it == '\n' || it == '\r' })
            "\"" + v.replace("\"", "\"\"") + "\""
        else v
    }

    /** Builds the CSV document as a String, starting with a UTF-8 BOM. */
    fun build(
        calls: List<CallRecord>,
        leads: Map<String, LeadInfo>,
        zone: ZoneId = ZoneId.systemDefault(),
        originals: Map<Long, CallRecord> = emptyMap()
    ): String {
        val d = DateTimeFormatter.ofPattern("dd-MM-yyyy")
        val t = DateTimeFormatter.ofPattern("HH:mm:ss")
        // Follow-up times use minute precision, while original call times use seconds.
        val dt = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")
        val dtFull = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")

        val sb = StringBuilder()
        sb.append("\uFEFF") // BOM
        sb.append("Date,Time,Name,Number,Type,Duration (sec),Duration (hh:mm:ss),Tag,Project,Notes,Follow-up,Edited,Original date-time,Original duration (sec),Original type\r\n")

        // The sort is stable, so calls with equal timestamps keep their input order.
        for (c in calls.sortedBy { it.timestamp }) {
            val z = Instant.ofEpochMilli(c.timestamp).atZone(zone)
            val lead = leads[c.norm]
            // Original call columns are filled ONLY for edited rows; other rows stay blank.
            val orig = if (c.edited) originals[c.id] else null
            // The fifteen entries follow the header's order. Null entries, such as a missing lead,
            // no follow-up, or an unedited or unmatched original, become empty fields through esc.
            val cols = listOf(
                z.format(d), z.format(t),
                c.name ?: "", c.number, CallType.label(c.type),
                c.durationSec.toString(), Durations.hms(c.durationSec),
                lead?.tag, lead?.project, lead?.notes,
                lead?.followUpAt?.let { Instant.ofEpochMilli(it).atZone(zone).format(dt) },
                if (c.edited) "Yes" else "No",
                orig?.let { Instant.ofEpochMilli(it.timestamp).atZone(zone).format(dtFull) },
                orig?.durationSec?.toString(),
                orig?.let { CallType.label(it.type) }
            )
            sb.append(cols.joinToString(",") { esc(it) })
            sb.append("\r\n")
        }
        return sb.toString()
    }
}
