/*
 * Formats a count of seconds as text, either as a zero-padded hours:minutes:seconds clock or as a
 * short form of its largest units.
 */
package com.tordavo.calltracker.model

object Durations {

    @JvmStatic fun hms(seconds: Long): String {
        val h = seconds / 3600L
        val m = (seconds % 3600L) / 60L
        val s = seconds % 60L
        return String.format("%02d:%02d:%02d", h, m, s)
    }

    @JvmStatic @JvmName("short_") fun short(seconds: Long): String {
        if (seconds <= 0L) return "0s"
        val h = seconds / 3600L
        val m = (seconds % 3600L) / 60L
        val s = seconds % 60L
        // 3725 seconds gives "1h 2m", and the 5 seconds are dropped.
        if (h > 0L) return "${h}h ${m}m"
        if (m > 0L) return "${m}m ${s}s"
        return "${s}s"
    }
}
