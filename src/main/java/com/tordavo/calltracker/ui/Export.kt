/*
 * Exports calls as a CSV file and shares it through the system chooser. pickRangeAndShare opens a
 * date-range picker set to the current month by default. When the user confirms, it turns the
 * picked dates into a range and calls share. share passes its first block to Repo.async, which
 * loads the calls in range, leaves out excluded numbers and writes the CSV into a cleared cache
 * folder. The resulting file and call count go to the second block, which sends the file through a
 * FileProvider URI, or shows a toast if no calls match.
 */
package com.tordavo.calltracker.ui

import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.tordavo.calltracker.data.Db
import com.tordavo.calltracker.data.Repo
import com.tordavo.calltracker.model.Csv
import com.tordavo.calltracker.model.Ranges
import com.tordavo.calltracker.model.TimeRange
import com.google.android.material.datepicker.MaterialDatePicker
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

/// CSV export: pick a date range, share the CSV.
object Export {
    fun pickRangeAndShare(act: AppCompatActivity) {
        val today = LocalDate.now()
        val first = today.withDayOfMonth(1)
        val picker = MaterialDatePicker.Builder.dateRangePicker()
            .setTitleText("Export calls – choose dates")
            .setSelection(androidx.core.util.Pair(
                first.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()))
            .build()
        picker.addOnPositiveButtonClickListener(ScreenActionDispatcher(2) { sel ->
            val start = Instant.ofEpochMilli(sel.first).atZone(ZoneOffset.UTC).toLocalDate()
            val end = Instant.ofEpochMilli(sel.second).atZone(ZoneOffset.UTC).toLocalDate()
            // LocalDate prints as ISO text, so the name takes the form
            // CallSync_<start>_to_<end>.csv.
            share(act, Ranges.days(start, end), "CallSync_${start}_to_${end}.csv")
        })
        picker.show(act.supportFragmentManager, "export")
    }

    fun share(act: AppCompatActivity, range: TimeRange, fileName: String) {
        Repo.async({
            val db = Db.get(act)
            val excluded = db.excludedNorms()
            val calls = db.allCalls().filter { range.contains(it.timestamp) && it.norm !in excluded }
            // mkdirs makes sure the folder exists, and every older export is then deleted, so only
            // the latest file remains in the cache.
            val dir = File(act.cacheDir, "exports").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
            val file = File(dir, fileName)
            val leads = db.allLeads()
            // Original values are fetched only for the ids of edited calls.
            file.writeText(Csv.build(calls, leads, ZoneId.systemDefault(),
                db.originals(calls.filter { it.edited }.map { it.id })))
            file to calls.size
        }) { (file, n) ->
            if (n == 0) { Toast.makeText(act, "No calls in those dates", Toast.LENGTH_SHORT).show(); return@async }
            // The authority must match a FileProvider declared with this package name followed by
            // ".files", or getUriForFile fails.
            val uri = FileProvider.getUriForFile(act, act.packageName + ".files", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The subject drops the extension, so the file name is used without ".csv".
                putExtra(Intent.EXTRA_SUBJECT, "Call report ${file.name.substringBeforeLast(".")}")
                putExtra(Intent.EXTRA_TEXT, "Call report: $n calls (${file.name}). Opens in Excel / Google Sheets.")
                // Without this flag, the receiving app cannot read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            act.startActivity(Intent.createChooser(send, "Share $n calls"))
        }
    }

    /**
     * Passes the picked start and end millis straight to handler.
     */
    @JvmStatic fun onRangePicked(handler: (androidx.core.util.Pair<Long, Long>) -> Unit, sel: androidx.core.util.Pair<Long, Long>) =
        handler(sel)
}
