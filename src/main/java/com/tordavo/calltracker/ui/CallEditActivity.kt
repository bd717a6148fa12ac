/*
 * Shows one call-log entry and lets the user annotate it. reload builds a Data bundle through
 * Repo.async: the call, its per-call meta, the lead for the call's normalized number, the outcome
 * and tag option lists, and the phone's unedited record. render then rebuilds the form from that
 * bundle. The fields editTs, editDur, editType and followUp are seeded from stored values on each
 * render and changed by the picker callbacks in the companion object. onSaveClick compares the
 * form state with the phone's original record so that only real overrides are stored, writes meta
 * and lead, reschedules a reminder when the follow-up changed, and closes the screen.
 */
package com.tordavo.calltracker.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import com.tordavo.calltracker.R
import com.tordavo.calltracker.data.CallMeta
import com.tordavo.calltracker.data.Db
import com.tordavo.calltracker.data.Prefs
import com.tordavo.calltracker.data.Repo
import com.tordavo.calltracker.model.CallRecord
import com.tordavo.calltracker.model.CallType
import com.tordavo.calltracker.model.Durations
import com.tordavo.calltracker.model.LeadInfo
import com.tordavo.calltracker.model.Phone
import com.tordavo.calltracker.work.Reminders
import kotlin.jvm.internal.Ref
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

class CallEditActivity : BaseActivity() {

    companion object {
        /**
         * The "id" extra key must match the one read in onCreate.
         */
        fun intent(ctx: Context, id: Long): Intent = Intent(ctx, CallEditActivity::class.java).putExtra("id", id)

        /**
         * The pending type is always set, but the pencil mark depends only on whether it differs
         * from the phone's own type. Picking the original type again removes the mark, and
         * onSaveClick then stores no override.
         */
        @JvmStatic fun onTypeChipClick(activity: CallEditActivity, t: Int, typeV: TextView, orig: CallRecord, v: View) {
            activity.editType = t
            typeV.text = CallType.label(t) + (if (t != orig.type) " ✎" else "")
        }

        /**
         * The picker opens at the pending edit if there is one, otherwise at the call's shown
         * timestamp. The mark is added whatever value is picked.
         */
        @JvmStatic fun onEditDateClick(activity: CallEditActivity, c: CallRecord, whenV: TextView, v: View) {
            activity.pickDateTime(activity.editTs ?: c.timestamp) { picked -> activity.editTs = picked; whenV.text = Ui.fullDate(picked) + " ✎" }
        }

        /**
         * Unlike the type chips, the pencil is appended even when the picked duration equals the
         * original. Whether an override is stored is decided only at save.
         */
        @JvmStatic fun onEditDurationClick(activity: CallEditActivity, c: CallRecord, durV: TextView, v: View) {
            activity.pickDuration(activity.editDur ?: c.durationSec) { picked -> activity.editDur = picked; durV.text = Durations.short(picked) + " ✎" }
        }

        @JvmStatic fun onResetEditsClick(activity: CallEditActivity, c: CallRecord, target: CallEditActivity, v: View) {
            // After the reset write, reload fetches fresh data and render reseeds the edit fields
            // from it. This drops any picks that were not saved.
            Repo.write(activity, { it.resetEdits(listOf(c.id)) }, { target.reload(c.id) })
        }

        /**
         * isChecked is read at click time, so unchecking a single-selection chip leaves the shared
         * holder null, which clears the outcome on save.
         */
        @JvmStatic fun onOutcomeChipClick(outcome: Ref.ObjectRef<String?>, chip: Chip, out: String, v: View) { outcome.element = if (chip.isChecked) out else null }

        @JvmStatic fun onTagChipClick(tag: Ref.ObjectRef<String?>, chip: Chip, tagName: String, v: View) { tag.element = if (chip.isChecked) tagName else null }

        @JvmStatic fun onFollowUpClick(activity: CallEditActivity, btn: MaterialButton, v: View) {
            // With no follow-up set, the picker starts 86,400,000 ms (24 hours) from now.
            activity.pickDateTime(activity.followUp ?: (System.currentTimeMillis() + 86_400_000)) { ts -> activity.followUp = ts; btn.text = "Follow-up: ${Ui.whenText(ts)}" }
        }

        @JvmStatic fun onSaveClick(data: Data, c: CallRecord, outcome: Ref.ObjectRef<String?>, note: TextInputEditText, hideSw: MaterialSwitch, activity: CallEditActivity,
                                   tag: Ref.ObjectRef<String?>, name: TextInputEditText, project: TextInputEditText, target: CallEditActivity, v: View) {
            // Each override is kept only when it differs from the phone's original record. For
            // example, with editDur 120 and an original durationSec of 120, null is stored, which
            // clears the override. A note that is blank after trimming is also stored as null.
            val meta = CallMeta(
                c.id,
                outcome.element,
                note.text?.toString()?.trim()?.takeIf { it.isNotEmpty() },
                hideSw.isChecked,
                activity.editTs?.takeIf { it != data.original.timestamp },
                activity.editDur?.takeIf { it != data.original.durationSec },
                activity.editType?.takeIf { it != data.original.type },
            )
            // norm always comes from the call. The lead's number falls back to the call's number
            // when the stored lead has an empty one.
            val newLead = data.lead.copy(
                norm = c.norm,
                number = data.lead.number.ifEmpty { c.number },
                name = name.text?.toString()?.trim()?.takeIf { it.isNotEmpty() },
                tag = tag.element,
                project = project.text?.toString()?.trim()?.takeIf { it.isNotEmpty() },
                followUpAt = activity.followUp,
            )
            val ctx = activity.applicationContext
            Repo.write(target, { db ->
                db.saveMeta(meta)
                // LeadInfo is a data class, so the lead is written only when some field
                // actually differs.
                if (newLead != data.lead) db.saveLead(newLead)
            }, {
                // Clearing the follow-up by long-press also counts as a change, so schedule is
                // then called with a null time.
                if (newLead.followUpAt != data.lead.followUpAt)
                    Reminders.schedule(ctx, newLead.norm, newLead.number, newLead.name, newLead.followUpAt)
                // The toast and finish run only in the second callback of Repo.write, after the
                // database lambda.
                Toast.makeText(target, "Saved", Toast.LENGTH_SHORT).show()
                activity.finish()
            })
        }

        @JvmStatic fun onOpenClientClick(activity: CallEditActivity, c: CallRecord, target: CallEditActivity, v: View) {
            activity.startActivity(ClientActivity.intent(target, c.number))
        }

        /**
         * The picked date is carried into a time dialog that starts at the previous hour and
         * minute. The false argument selects a 12-hour clock.
         */
        @JvmStatic fun onDateSet(activity: CallEditActivity, ldt: LocalDateTime, done: (Long) -> Unit, zone: ZoneId, view: DatePicker, y: Int, m: Int, d: Int) {
            TimePickerDialog(activity, TimePickerListener(done, y, m, d, ldt, zone), ldt.hour, ldt.minute, false).show()
        }

        @JvmStatic fun onTimeSet(done: (Long) -> Unit, y: Int, m: Int, d: Int, ldt: LocalDateTime, zone: ZoneId, view: TimePicker, h: Int, mi: Int) {
            // DatePicker months are 0-based, so picking March arrives as m = 2 and becomes month
            // 3. Seconds and nanos are kept from the starting value.
            val picked = LocalDateTime.of(y, m + 1, d, h, mi, ldt.second, ldt.nano)
            // atZone resolves the wall time in the device zone. A time inside a daylight-saving
            // gap is shifted forward by java.time.
            done(picked.atZone(zone).toInstant().toEpochMilli())
        }

        @JvmStatic fun onDurationConfirm(minEdit: EditText, secEdit: EditText, done: (Long) -> Unit, dialog: DialogInterface, which: Int) {
            // A blank or non-numeric field counts as 0.
            val m = minEdit.text.toString().toLongOrNull() ?: 0L
            // Seconds are clamped to 0–59: "2" min and "75" sec give 2*60 + 59 = 179.
            val s = secEdit.text.toString().toLongOrNull()?.coerceIn(0, 59) ?: 0L
            val total = m * 60 + s
            // Any negative total is passed on as 0.
            done(if (total >= 0) total else 0L)
        }
    }

    /**
     * The one container the whole form lives in. It is emptied and refilled on each render.
     */
    private val body by lazy { Ui.vbox(this, 12) }
    /**
     * Follow-up reminder time in epoch ms. Null means no reminder. It is only persisted when Save
     * is pressed.
     */
    private var followUp: Long? = null
    private var editTs: Long? = null        // user-set call date/time (null = keep)
    private var editDur: Long? = null       // user-set duration in seconds (null = keep)
    private var editType: Int? = null       // user-set call type (null = keep)

    /** Bundle for one call screen: call + meta + lead + outcome and tag options. */
    class Data(
        val call: CallRecord,
        val meta: CallMeta,
        val lead: LeadInfo,
        val outcomes: List<String>,
        val tags: List<String>,
        // Record as the phone's call log has it, without any in-app Sync Format edit —
        // used to show what was changed next to what was actually recorded.
        val original: CallRecord,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * A missing extra yields -1, which is passed to reload as is.
         */
        val id = intent.getLongExtra("id", -1L)
        setScreen("Call notes", NestedScrollView(this).also { it.addView(body) })
        reload(id)
    }

    /**
     * Also called after a Sync Format reset. If the call is not found, the lambda returns null and
     * the screen finishes instead of rendering.
     */
    private fun reload(id: Long) {
        Repo.async({
            val db = Db.get(this)
            val call = db.call(id) ?: return@async null
            val meta = db.meta(id)
            val lead = db.lead(call.norm)
            val outcomes = db.list("outcome")
            val tags = db.list("tag")
            val original = db.originalCall(id)!!
            Data(call, meta, lead, outcomes, tags, original)
        }, { data -> if (data == null) finish() else render(data) })
    }

    /**
     * Reseeding the edit fields from stored values and clearing body makes a second render replace
     * the first rather than adding to it.
     */
    private fun render(data: Data) {
        val c = data.call
        editTs = data.meta.editTs
        editDur = data.meta.editDuration
        editType = data.meta.editType
        followUp = data.lead.followUpAt
        body.removeAllViews()

        // header card: what + when + who
        val info = Ui.vbox(this)
        info.addView(Ui.hbox(this).apply {
            addView(Ui.icon(this@CallEditActivity, Ui.typeIcon(c.type), Ui.typeColor(this@CallEditActivity, c.type), 26))
            addView(Ui.vbox(this@CallEditActivity).apply {
                layoutParams = Ui.lp(this@CallEditActivity, 0, Ui.WRAP, 1f, 12)
                addView(Ui.text(this@CallEditActivity, c.displayName, 18f, bold = true))
                addView(Ui.text(this@CallEditActivity, Phone.pretty(c.number), 13.5f, color = R.color.text_secondary))
            })
        })
        // call date/time + length; values changed in this app get a pencil mark
        val whenV = Ui.text(this, Ui.fullDate(c.timestamp), 14f, bold = true)
        // A duration of 0 seconds is shown as "Not connected".
        val durV = Ui.text(this, if (c.durationSec > 0) Durations.short(c.durationSec) else "Not connected", 14f, bold = true)
        // typeV is found by position: info's child 1 is this row, its child 0 is the Type field,
        // and that field's child 1 is the value text. Reordering these views breaks the cast.
        info.addView(Ui.hbox(this).apply {
            layoutParams = Ui.lp(this@CallEditActivity, top = 12)
            addView(field("Type", CallType.label(c.type)), Ui.lp(this@CallEditActivity, 0, Ui.WRAP, 1f))
            addView(Ui.vbox(this@CallEditActivity).apply {
                addView(Ui.text(this@CallEditActivity, "When", 11.5f, color = R.color.text_secondary))
                addView(whenV)
            }, Ui.lp(this@CallEditActivity, 0, Ui.WRAP, 1.9f, right = 8))
            addView(Ui.vbox(this@CallEditActivity).apply {
                addView(Ui.text(this@CallEditActivity, "Duration", 11.5f, color = R.color.text_secondary))
                addView(durV)
            }, Ui.lp(this@CallEditActivity, 0, Ui.WRAP, 1f))
        })
        // what the phone's own call log recorded, shown when this call was changed inside this app
        val orig = data.original
        // value text of the "Type" field in the row above
        val typeV = ((info.getChildAt(1) as LinearLayout).getChildAt(0) as LinearLayout).getChildAt(1) as TextView
        // The banner appears only for calls flagged edited. It lists the phone's type, date and
        // duration from data.original.
        if (c.edited) {
            info.addView(Ui.text(
                this,
                "✎ Sync Format applied in this app. Phone's record: ${CallType.label(orig.type)} · ${Ui.fullDate(orig.timestamp)} · ${if (orig.durationSec > 0) Durations.short(orig.durationSec) else "not connected"}",
                12f, color = R.color.brand_gold, bold = true
            ).apply { layoutParams = Ui.lp(this@CallEditActivity, top = 10) })
        }

        // When editMode is off, none of the type chips, pickers or reset button are added, and the
        // call details are read-only.
        val editMode = Prefs(this).editMode
        if (editMode) {
            // call type override; saved inside this app only, the phone's record is never touched
            info.addView(ChipGroup(this).apply {
                // a call type must always be chosen, never cleared
                isSingleSelection = true; isSelectionRequired = true
                layoutParams = Ui.lp(this@CallEditActivity, top = 8)
                // The chip whose value equals CallType.group(c.type) starts checked. The shown
                // type, not a pending unsaved pick, decides this.
                listOf(1, 2, 3, 5).forEach { t ->
                    val typeChip = Ui.chip(this@CallEditActivity, CallType.label(t))
                    // a real id so the group can track which chip is checked
                    typeChip.id = View.generateViewId()
                    typeChip.isChecked = CallType.group(c.type) == t
                    typeChip.setOnClickListener(CallFieldClickListener(t, typeV, orig, this@CallEditActivity))
                    addView(typeChip)
                }
            })
            // pickers for the call's date & time and length
            info.addView(Ui.hbox(this).apply {
                layoutParams = Ui.lp(this@CallEditActivity, top = 4)
                // the third argument is a theme style attribute
                addView(MaterialButton(this@CallEditActivity, null, 2130903728).apply {
                    text = "Date & time"
                    setIconResource(R.drawable.ic_calendar)
                    setOnClickListener(CallEditActionListener(0, whenV, c, this@CallEditActivity))
                }, Ui.lp(this@CallEditActivity, 0, Ui.WRAP, 1f, right = 6))
                addView(MaterialButton(this@CallEditActivity, null, 2130903728).apply {
                    text = "Duration"
                    setIconResource(R.drawable.ic_history)
                    setOnClickListener(CallEditActionListener(1, durV, c, this@CallEditActivity))
                }, Ui.lp(this@CallEditActivity, 0, Ui.WRAP, 1f, 6))
            })
            // Reset is offered only for calls that carry a Sync Format edit.
            if (c.edited) {
                info.addView(MaterialButton(this, null, 2130903152).apply {
                    text = "Reset Sync Format"
                    setIconResource(R.drawable.ic_sync)
                    setOnClickListener(CallEditClickListener(this@CallEditActivity, c, this@CallEditActivity))
                })
            }
        }
        info.addView(Ui.text(
            this,
            if (editMode)
                "🔒 Changes stay inside this app. The phone's own call log always keeps the real call."
            else
                "🔒 From the phone's call log. (Turn on More → Sync Format to change time or duration inside this app.)",
            11.5f, color = R.color.text_secondary
        ).apply { layoutParams = Ui.lp(this@CallEditActivity, top = 8) })
        body.addView(Ui.card(this, 14, info))

        // disposition chips
        body.addView(Ui.sectionTitle(this, "Call outcome"))
        // A mutable holder shared by the outcome chip listeners and the save listener, starting at
        // the stored disposition.
        val outcome = Ref.ObjectRef<String?>().also { it.element = data.meta.disposition }
        val outcomeGroup = ChipGroup(this).apply {
            // No selection is required here, unlike the type chips, so an outcome can be cleared.
            isSingleSelection = true
            data.outcomes.forEach { out ->
                val chip = Ui.chip(this@CallEditActivity, out)
                chip.id = View.generateViewId()
                // A stored outcome missing from the option list leaves every chip unchecked. The
                // holder still keeps that value, and save writes it back unless a chip is clicked.
                chip.isChecked = out == outcome.element
                chip.setOnClickListener(ChipActionListener(outcome, chip, out, 0))
                addView(chip)
            }
        }
        body.addView(Ui.card(this, 12, Ui.vbox(this).apply { addView(outcomeGroup) }))

        // note
        body.addView(Ui.sectionTitle(this, "Note for this call"))
        val note = TextInputEditText(this, null).apply {
            setText(data.meta.note.orEmpty())
            minLines = 3
            gravity = Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        body.addView(TextInputLayout(this, null, 2130904092).apply {
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            val radius = Ui.dp(context, 10).toFloat()
            setBoxCornerRadii(radius, radius, radius, radius)
            hint = "e.g. wants 3 BHK, budget 1.2 Cr, visit Sunday"
            addView(note)
        })

        // lead
        body.addView(Ui.sectionTitle(this, "Lead (applies to this number)"))
        val leadCard = Ui.vbox(this)
        // Works the same way as the outcome holder, but starts from the lead's tag and is saved on
        // the lead, not on the call meta.
        val tag = Ref.ObjectRef<String?>().also { it.element = data.lead.tag }
        leadCard.addView(ChipGroup(this).apply {
            isSingleSelection = true
            data.tags.forEach { tagName ->
                val chip = Ui.chip(this@CallEditActivity, tagName)
                chip.id = View.generateViewId()
                chip.isChecked = tagName == tag.element
                chip.setOnClickListener(ChipActionListener(tag, chip, tagName, 1))
                addView(chip)
            }
        })
        val name = TextInputEditText(this, null).apply {
            setText(data.lead.name.orEmpty())
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        leadCard.addView(TextInputLayout(this, null, 2130904092).apply {
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            val radius = Ui.dp(context, 10).toFloat()
            setBoxCornerRadii(radius, radius, radius, radius)
            hint = "Contact name / label"
            addView(name)
            layoutParams = Ui.lp(this@CallEditActivity, top = 8)
        })
        val project = TextInputEditText(this, null).apply {
            setText(data.lead.project.orEmpty())
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        leadCard.addView(TextInputLayout(this, null, 2130904092).apply {
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            val radius = Ui.dp(context, 10).toFloat()
            setBoxCornerRadii(radius, radius, radius, radius)
            hint = "Project interested"
            addView(project)
            layoutParams = Ui.lp(this@CallEditActivity, top = 8)
        })
        body.addView(Ui.card(this, 12, leadCard))

        // follow-up reminder
        val followBtn = MaterialButton(this, null, 2130903728).apply {
            setIconResource(R.drawable.ic_alarm)
            layoutParams = Ui.lp(this@CallEditActivity, top = 10)
            // The button text reflects the follow-up seeded in render, or a prompt when there is
            // none.
            text = followUp?.let { "Follow-up: ${Ui.whenText(it)}" } ?: "Set follow-up / callback reminder"
            setOnClickListener(ClickRouter(this@CallEditActivity, 3, this))
            // Clearing only changes the in-memory value. Returning true consumes the long-press.
            setOnLongClickListener { followUp = null; text = "Set follow-up / callback reminder"; true }
        }
        leadCard.addView(followBtn)
        leadCard.addView(Ui.text(this, "Long-press to clear the reminder", 11f, color = R.color.text_secondary))

        // hide this call from the app (no phone-log change — a personal/private call)
        val hideCard = Ui.hbox(this).apply { layoutParams = Ui.lp(this@CallEditActivity, top = 12) }
        hideCard.addView(Ui.vbox(this).apply {
            layoutParams = Ui.lp(this@CallEditActivity, 0, Ui.WRAP, 1f)
            addView(Ui.text(this@CallEditActivity, "Hide this call in the app", 15f))
            addView(Ui.text(this@CallEditActivity, "Leaves it out of lists and stats (e.g. a personal call). The phone's call log is not touched.", 12f, color = R.color.text_secondary))
        })
        // Reflects the stored hidden flag. Its state is read only when Save is pressed.
        val hideSw = MaterialSwitch(this).also { it.isChecked = data.meta.hidden }
        hideCard.addView(hideSw)
        body.addView(Ui.card(this, 12, hideCard))

        // save
        body.addView(MaterialButton(this@CallEditActivity).apply {
            text = "Save"
            setIconResource(R.drawable.ic_check)
            layoutParams = Ui.lp(this@CallEditActivity, top = 14, bottom = 30)
            // The listener receives the live views and holders, so their contents are read at
            // click time, not at render time.
            setOnClickListener(CallEditSaveListener(data, c, outcome, note, hideSw, this@CallEditActivity, tag, name, project, this@CallEditActivity))
        })
        body.addView(MaterialButton(this, null, 2130903152).apply {
            text = "Open client page"
            setOnClickListener(CallEditClickListener(this@CallEditActivity, this@CallEditActivity, c))
        }, LinearLayout.LayoutParams(Ui.MATCH, Ui.WRAP))
    }

    /**
     * A caption over a bold value. The Type row depends on the value being the second child.
     */
    private fun field(cap: String, v: String): LinearLayout = Ui.vbox(this).apply {
        addView(Ui.text(this@CallEditActivity, cap, 11.5f, color = R.color.text_secondary))
        addView(Ui.text(this@CallEditActivity, v, 14f, bold = true))
    }

    /**
     * The epoch time is turned into a local date-time in the device zone. One is subtracted from
     * the month because DatePickerDialog expects 0-based months.
     */
    private fun pickDateTime(initial: Long, done: (Long) -> Unit) {
        val zone = ZoneId.systemDefault()
        val ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(initial), zone)
        DatePickerDialog(this, DatePickerListener(this, ldt, done, zone), ldt.year, ldt.monthValue - 1, ldt.dayOfMonth).show()
    }

    /**
     * Splits the duration into whole minutes and leftover seconds: 185 s opens as 3 min and 5 sec.
     */
    private fun pickDuration(current: Long, done: (Long) -> Unit) {
        val row = Ui.hbox(this).apply { setPadding(Ui.dp(context, 20), Ui.dp(context, 10), Ui.dp(context, 20), 0) }
        fun num(value: Long, hint: String) = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER; setText(value.toString()); this.hint = hint
        }
        val minEdit = num(current / 60, "min")
        val secEdit = num(current % 60, "sec")
        row.addView(minEdit, Ui.lp(this, 0, Ui.WRAP, 1f))
        row.addView(Ui.text(this, " min  ", 14f))
        row.addView(secEdit, Ui.lp(this, 0, Ui.WRAP, 1f))
        row.addView(Ui.text(this, " sec", 14f))
        // Only an OK button is set. The dialog's result goes through done in the listener.
        AlertDialog.Builder(this)
            .setTitle("Call duration")
            .setView(row)
            .setPositiveButton("OK", DialogButtonListener(minEdit, secEdit, done, 0))
            .show()
    }
}
