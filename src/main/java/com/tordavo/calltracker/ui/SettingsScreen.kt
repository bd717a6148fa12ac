/*
 * Builds the settings page as a scrolling column of titled cards, cleared and rebuilt whenever
 * render gets a Snapshot. row and switchRow make single rows, and group stacks them into a card
 * with dividers. Most controls write straight to Prefs and then call changed so the activity
 * reloads with the new rules. Theme choice, resetting edited calls and the missed-call message go
 * through dialogs. The companion holds static handlers that act on a given SettingsScreen.
 */
package com.tordavo.calltracker.ui

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.widget.NestedScrollView
import com.google.android.material.materialswitch.MaterialSwitch
import com.tordavo.calltracker.R
import com.tordavo.calltracker.data.Db
import com.tordavo.calltracker.data.Prefs
import com.tordavo.calltracker.data.Repo
import com.tordavo.calltracker.data.Snapshot

class SettingsScreen(private val ctx: MainActivity) : Screen(ctx) {
    /**
     * Subtitles read prefs only while render runs, so a value written from a callback shows on
     * screen only after the next render.
     */
    private val prefs = Prefs(ctx)
    private val body = Ui.vbox(ctx, 14)
    override val view: View = NestedScrollView(ctx).apply { addView(body) }

    /**
     * Used by every setting that changes which calls count or how they appear. The after-call
     * prompt switch, theme choice and missed-call message skip it.
     */
    fun changed() { Repo.invalidate(); ctx.reload() }

    private fun section(title: String) { body.addView(Ui.sectionTitle(ctx, title)) }

    /**
     * Each row after the first gets a divider above it, so three rows get two dividers. The height
     * of 1 in LayoutParams is one raw pixel, not one dp.
     */
    private fun group(vararg rows: View) {
        val v = Ui.vbox(ctx)
        rows.forEachIndexed { i, row ->
            if (i > 0) {
                v.addView(View(ctx).apply {
                    setBackgroundColor(Ui.color(ctx, R.color.divider))
                }, LinearLayout.LayoutParams(Ui.MATCH, 1))
            }
            v.addView(row)
        }
        body.addView(Ui.card(ctx, 0, v))
    }

    /**
     * A null or blank sub leaves only the title line. The column has width 0 and weight 1, so it
     * takes the width left over after the icon.
     */
    private fun row(title: String, sub: String?, icon: Int, onClick: () -> Unit): View {
        val h = Ui.hbox(ctx)
        h.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12))
        h.isClickable = true
        h.setOnClickListener(ScreenClickRouter(onClick, 3))
        h.addView(Ui.icon(ctx, icon, Ui.color(ctx, R.color.brand_blue), 22))
        val col = Ui.vbox(ctx)
        col.layoutParams = Ui.lp(ctx, 0, Ui.WRAP, 1f, 14)
        col.addView(Ui.text(ctx, title, 15f))
        if (!sub.isNullOrBlank()) col.addView(Ui.text(ctx, sub, 12.5f, R.color.text_secondary, maxLines = 2))
        h.addView(col)
        return h
    }

    private fun switchRow(title: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit): View {
        val h = Ui.hbox(ctx)
        h.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 8), Ui.dp(ctx, 10), Ui.dp(ctx, 8))
        val col = Ui.vbox(ctx)
        col.layoutParams = Ui.lp(ctx, 0, Ui.WRAP, 1f, 36)
        col.addView(Ui.text(ctx, title, 15f))
        col.addView(Ui.text(ctx, sub, 12.5f, R.color.text_secondary, maxLines = 2))
        h.addView(col)
        val sw = MaterialSwitch(ctx)
        // The checked state is set before the listener is attached, so the starting value never
        // fires onChange.
        sw.isChecked = checked
        sw.setOnCheckedChangeListener { _, v -> onChange(v) }
        h.addView(sw)
        h.setOnClickListener(SimpleClickRouter(3, sw))
        return h
    }

    // Times are stored as minutes since midnight.
    private fun pickTime(current: Int, onPicked: (Int) -> Unit) {
        TimePickerDialog(
            ctx, { _, h, m -> onPicked(h * 60 + m) }, current / 60, current % 60, false
        ).show()
    }

    /**
     * The count of edited calls is fetched through Repo.async. A count of 0 only shows a toast.
     * Any other count opens a confirmation whose Cancel button has no handler, so it just closes
     * the dialog.
     */
    private fun resetAll() {
        Repo.async({ Db.get(ctx).editedCount() }) { count ->
            if (count == 0) {
                Toast.makeText(ctx, "No Sync Format changes", Toast.LENGTH_SHORT).show()
            } else {
                androidx.appcompat.app.AlertDialog.Builder(ctx)
                    .setTitle("Reset Sync Format on $count calls?")
                    .setMessage("Their time and duration go back to what the phone recorded. Notes, outcomes and tags are kept.")
                    .setPositiveButton("Reset", ClientClickListener(0, this))
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        }
    }

    override fun render(s: Snapshot) {
        // Without this, every render would add a second copy of each section under the first.
        body.removeAllViews()

        section("Appearance")
        val modeNames = arrayOf<CharSequence>("Dark", "Light", "System (follow phone)")
        val modeValues = intArrayOf(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // If the stored mode matches none of the three values, the index falls back to 0, which
        // shows "Dark".
        val idx = modeValues.indexOf(prefs.nightMode).let { if (it < 0) 0 else it }
        group(row("Theme", modeNames[idx].toString(), R.drawable.ic_tune) {
            // This is looked up again on click instead of reusing idx, because selectTheme changes
            // prefs.nightMode without calling reload. idx could be out of date by then.
            val checked = modeValues.indexOf(prefs.nightMode).let { if (it < 0) 0 else it }
            androidx.appcompat.app.AlertDialog.Builder(ctx).setTitle("Theme")
                .setSingleChoiceItems(modeNames, checked, ScreenClickListener(this, modeValues, 0))
                .show()
        })

        section("Sync Format")
        group(
            switchRow(
                "Sync Format",
                "Shows a Sync Format pencil on every call, and an Edit option in the ⋮ menu of every call in Call History. Changes stay inside this app only; exports and shares mark edited calls",
                prefs.editMode
            ) { prefs.editMode = it; changed() },
            row(
                "Sync Format a call", "Pick any call to change its time, duration, label, note, outcome or tag",
                R.drawable.ic_edit
            ) { ctx.startActivity(Intent(ctx, PickCallActivity::class.java)) },
            row(
                "Reset Sync Format", "Puts every Sync Format call back to the phone's real time and duration",
                R.drawable.ic_sync
            ) { resetAll() }
        )

        section("Counting rules")
        group(
            switchRow(
                "Count only work hours",
                "${Prefs.hhmm(prefs.workStartMin)} – ${Prefs.hhmm(prefs.workEndMin)}",
                prefs.workHoursOnly
            ) { prefs.workHoursOnly = it; changed() },
            row("Work starts", Prefs.hhmm(prefs.workStartMin), R.drawable.ic_alarm) {
                // Start and end are saved separately. Both the row subtitle and the switch
                // subtitle show the new time only after a later render.
                pickTime(prefs.workStartMin) { prefs.workStartMin = it; changed() }
            },
            row("Work ends", Prefs.hhmm(prefs.workEndMin), R.drawable.ic_alarm) {
                pickTime(prefs.workEndMin) { prefs.workEndMin = it; changed() }
            },
            switchRow(
                "Skip Sundays", "Sunday calls are not counted in Analytics", prefs.skipSundays
            ) { prefs.skipSundays = it; changed() },
            row(
                "Personal numbers", "${s.rules.excluded.size} excluded from lists and stats",
                R.drawable.ic_lock
            ) { ctx.startActivity(ListEditorActivity.intent(ctx, "excluded")) }
        )

        section("Leads")
        // Tags are listed in full. Outcomes show at most the first five: with seven outcomes, the
        // subtitle has five names followed by "…".
        group(
            row("Edit tags", s.tags.joinToString(", "), R.drawable.ic_label) {
                ctx.startActivity(ListEditorActivity.intent(ctx, "tag"))
            },
            row(
                "Edit call outcomes", s.outcomes.take(5).joinToString(", ") + if (s.outcomes.size > 5) "…" else "",
                R.drawable.ic_note
            ) { ctx.startActivity(ListEditorActivity.intent(ctx, "outcome")) },
            row("Hidden calls", "Calls you hid from this app", R.drawable.ic_hide) {
                ctx.startActivity(Intent(ctx, HiddenCallsActivity::class.java))
            },
            row("Missed-call WhatsApp message", prefs.missedMessage, R.drawable.ic_chat) {
                // The field starts with the saved message and is at least two lines tall.
                val et = EditText(ctx).apply {
                    setText(prefs.missedMessage)
                    setMinLines(2)
                }
                androidx.appcompat.app.AlertDialog.Builder(ctx)
                    .setTitle("Missed-call WhatsApp message")
                    .setView(Ui.vbox(ctx, 20).apply { addView(et) })
                    .setPositiveButton("Save", ScreenClickListener(this, et, 3))
                    .setNegativeButton("Cancel", null)
                    .show()
            },
            switchRow(
                "After-call note prompt", "Notification after each call to add outcome / note",
                prefs.afterCallPrompt
            ) { prefs.afterCallPrompt = it }
        )

        section("Data")
        // The permissions row calls missingPermissions twice, once to test for empty and once for
        // the count. The sync row treats a lastSync of 0 as never synced.
        group(
            row(
                "Permissions",
                if (ctx.missingPermissions().isEmpty()) "All permissions allowed"
                else "${ctx.missingPermissions().size} missing – tap to fix",
                R.drawable.ic_lock
            ) {
                // The "fix" extra is set to true when opening PermissionActivity from here.
                ctx.startActivity(Intent(ctx, PermissionActivity::class.java).putExtra("fix", true))
            },
            row(
                "Export calls to Excel (CSV)", "Pick dates, then share to WhatsApp / email",
                R.drawable.ic_share
            ) { Export.pickRangeAndShare(ctx) },
            row(
                "Sync call log now",
                if (prefs.lastSync == 0L) "Not synced yet" else "Last synced ${Ui.ago(prefs.lastSync)} · ${s.calls.size} calls stored",
                R.drawable.ic_sync
            ) { ctx.reload(true) }
        )

        // The footer goes last, with extra bottom margin so it clears the end of the scroll.
        body.addView(Ui.text(
            ctx,
            "CallSync 1.3 · Made for Example Sales\nAll data stays on this phone. The app has no internet permission, no ads and no tracking. It only reads the call log; it never changes or deletes the phone's own call history.",
            12f, R.color.text_secondary
        ).apply { layoutParams = Ui.lp(ctx, left = 6, top = 18, right = 6, bottom = 30) })
    }

    companion object {
        /**
         * The view argument is ignored; the method only runs the given lambda.
         */
        @JvmStatic fun rowClick(onClick: () -> Unit, v: View) = onClick()

        /**
         * toggle goes through setChecked, so a flip made here still reaches the switch's change
         * listener and its onChange.
         */
        @JvmStatic fun toggleSwitch(sw: MaterialSwitch, v: View) = sw.toggle()

        /**
         * The dialog and button arguments are ignored. resetEdits runs as a Repo write, and the
         * activity reloads once that write completes.
         */
        @JvmStatic fun confirmReset(screen: SettingsScreen, d: DialogInterface, which: Int) = with(screen) {
            Repo.write(ctx, { it.resetEdits() }) { ctx.reload() }
        }

        /**
         * The choice is stored before it is applied, so it persists even if applying the mode
         * recreates the activity. AppCompat recreates running activities when the default night
         * mode changes.
         */
        @JvmStatic fun selectTheme(screen: SettingsScreen, modeValues: IntArray, dlg: DialogInterface, which: Int) = with(screen) {
            prefs.nightMode = modeValues[which]
            dlg.dismiss()
            AppCompatDelegate.setDefaultNightMode(modeValues[which])
        }

        /**
         * Surrounding whitespace is trimmed. An empty field is stored as an empty message. This
         * handler reloads without invalidating Repo first.
         */
        @JvmStatic fun saveMissedMessage(screen: SettingsScreen, et: EditText, d: DialogInterface, which: Int) = with(screen) {
            prefs.missedMessage = et.text.toString().trim()
            ctx.reload()
        }
    }
}
