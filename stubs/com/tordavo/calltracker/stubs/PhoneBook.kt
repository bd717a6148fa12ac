// Part of the stand-ins for the phone's call log and contacts: registers CallLogProvider and ContactsProvider
// with Robolectric and fills them from a CSV file of calls (format in README).
package com.tordavo.calltracker.stubs

import android.provider.CallLog
import android.provider.ContactsContract
import org.robolectric.Robolectric
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

class PhoneBook(val calls: CallLogProvider, val contacts: ContactsProvider) {
    companion object {
        /** The sample in stubs/, used when no CSV is named. */
        const val SAMPLE = "stubs/calls.csv"

        fun install(): PhoneBook = PhoneBook(
            Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY),
            Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY))

        /**
         * A `when` of "-35m" or "-3h" lies that long before [now]; "2d 14:30" is 14:30 local time two days ago
         * ("0d 09:00" today).
         */
        fun time(text: String, now: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
            val t = text.trim()
            return when {
                t.startsWith("-") && t.endsWith("m") -> now - t.drop(1).dropLast(1).toLong() * 60_000
                t.startsWith("-") && t.endsWith("h") -> now - t.drop(1).dropLast(1).toLong() * 3_600_000
                else -> {
                    val (days, clock) = t.split(Regex("d\\s*"), 2)
                    LocalDate.now(zone).minusDays(days.toLong()).atTime(LocalTime.parse(clock))
                        .atZone(zone).toInstant().toEpochMilli()
                }
            }
        }
    }

    /** Rows of number,name,type,when,duration,sim,contact after a header line; returns the number of calls. */
    fun load(csv: File, now: Long = System.currentTimeMillis()): Int {
        val rows = csv.readLines().drop(1).filter { it.isNotBlank() && !it.startsWith("#") }
        for (row in rows) {
            val f = row.split(',').map { it.trim() }
            calls.add(f[0], f[1].ifEmpty { null }, f[2].toInt(), time(f[3], now), f[4].toLong(), f[5].ifEmpty { null })
            if (f.size > 6 && f[6].isNotEmpty()) contacts.names[f[0]] = f[6]
        }
        return rows.size
    }
}
