/*
 * Shows and edits everything stored for one phone number. onCreate reads the number extra and
 * normalizes it into the key used for every lookup. load then fetches the lead, that number's
 * calls, the tag list and call metadata off the main thread, and render rebuilds the whole body
 * from them. render copies the lead into the editable state (lead, followUp, selectedTag) and into
 * the three reused text fields; save later folds that state back into a LeadInfo and writes it
 * only when something changed. The companion's static handlers act on this same state for chips,
 * follow-up pickers, saving, call rows and the personal-number confirmation.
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
import android.widget.LinearLayout
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import com.tordavo.calltracker.R
import com.tordavo.calltracker.data.CallMeta
import com.tordavo.calltracker.data.Db
import com.tordavo.calltracker.data.Repo
import com.tordavo.calltracker.model.CallRecord
import com.tordavo.calltracker.model.CallType
import com.tordavo.calltracker.model.Durations
import com.tordavo.calltracker.model.LeadInfo
import com.tordavo.calltracker.model.Phone
import com.tordavo.calltracker.work.Reminders
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Everything about one phone number, on one screen: call it, WhatsApp it, label it, set its
 * tag/project/notes, schedule a follow-up and read its call history.
 * Edits save automatically when you leave the screen.
 */
class ClientActivity : BaseActivity() {

    /**
     * Raw number exactly as passed in the intent extra; used for display and as a fallback when
     * the stored lead has no number.
     */
    private lateinit var number: String
    /**
     * Normalized form of number, the key for the lead lookup, for filtering calls and for the
     * saved LeadInfo.
     */
    private lateinit var norm: String

    /**
     * Root container that render empties and refills on every load.
     */
    private val body: LinearLayout by lazy { Ui.vbox(this, 12) }

    // current editable state
    private var lead: LeadInfo = LeadInfo("")
    /**
     * Follow-up time in epoch milliseconds, or null when no reminder is set.
     */
    private var followUp: Long? = null
    /**
     * Tag chosen in the chip group; null means no tag.
     */
    private var selectedTag: String? = null
    /**
     * Stays false until the first render finishes, so save cannot write the blank LeadInfo("")
     * placeholder over the stored lead, or read norm before onCreate has set it.
     */
    private var loaded = false

    /**
     * Created once and reused across renders, so text typed before a reload is replaced by
     * whatever render loads into it.
     */
    private val labelEt: TextInputEditText by lazy { TextInputEditText(this) }
    private val projectEt: TextInputEditText by lazy { TextInputEditText(this) }
    private val notesEt: TextInputEditText by lazy { TextInputEditText(this) }

    companion object {
        /**
         * The extra key "number" must match the one onCreate reads.
         */
        fun intent(ctx: Context, number: String): Intent =
            Intent(ctx, ClientActivity::class.java).putExtra("number", number)

        /**
         * A checked chip selects its tag and unchecking it clears the selection; with single
         * selection only one chip is ever checked.
         */
        @JvmStatic fun onTagChipClick(activity: ClientActivity, chip: Chip, t: String, v: View) { activity.selectedTag = if (chip.isChecked) t else null }

        @JvmStatic fun onPickFollowUpClick(activity: ClientActivity, btn: MaterialButton, v: View) { activity.pickFollowUp(btn) }

        /**
         * Resets the reminder state and the button label to match a fresh screen with no
         * follow-up.
         */
        @JvmStatic fun onClearFollowUpClick(activity: ClientActivity, fuBtn: MaterialButton, clearBtn: MaterialButton, v: View) {
            activity.followUp = null; fuBtn.text = "Set follow-up reminder"; clearBtn.visibility = android.view.View.GONE
        }

        /**
         * The toast appears even when save returns early because nothing changed or the screen has
         * not loaded yet.
         */
        @JvmStatic fun onSaveClick(activity: ClientActivity, target: ClientActivity, v: View) {
            activity.save()
            Toast.makeText(target, "Saved", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic fun onCallRecordClick(activity: ClientActivity, target: ClientActivity, c: CallRecord, v: View) {
            activity.startActivity(CallEditActivity.intent(target, c.id))
        }

        /**
         * The date picker's choice is held in y, m and d and handed on to a time picker that opens
         * at the start time's hour and minute in 12-hour mode.
         */
        @JvmStatic fun onFollowUpDatePicked(activity: ClientActivity, start: LocalDateTime, zone: ZoneId, btn: MaterialButton, view: DatePicker, y: Int, m: Int, d: Int) {
            TimePickerDialog(activity, TimePickerListener(activity, y, m, d, zone, btn), start.hour, start.minute, false).show()
        }

        @JvmStatic fun onFollowUpTimePicked(activity: ClientActivity, y: Int, m: Int, d: Int, zone: ZoneId, btn: MaterialButton, view: TimePicker, h: Int, min: Int) {
            // DatePicker months are zero-based, hence m + 1: picking March gives m = 2, and
            // LocalDateTime gets 3. The local time is resolved in the zone captured when the
            // picker opened.
            activity.followUp = LocalDateTime.of(y, m + 1, d, h, min).atZone(zone).toInstant().toEpochMilli()
            // followUp was assigned a non-null value on the line above. The button's tag holds the
            // clear button, which is shown again below.
            btn.text = Ui.whenText(activity.followUp!!)
            (btn.tag as? android.view.View)?.visibility = android.view.View.VISIBLE
        }

        /**
         * Excludes the raw number with the trimmed label as its name (null when blank) and closes
         * the screen once the write completes.
         */
        @JvmStatic fun onMarkPersonalConfirmed(activity: ClientActivity, dialog: DialogInterface, which: Int) {
            Repo.write(activity, { it.addExcluded(activity.number, activity.labelEt.text?.toString()?.trim()?.ifEmpty { null }) }) { activity.finish() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a number the screen has nothing to show, so it closes before any lateinit field
        // is set; the loaded guard keeps the onPause save from touching them.
        val n = intent.getStringExtra("number")
        if (n == null) { finish(); return }
        number = n
        norm = Phone.normalize(n)

        setScreen(Phone.pretty(number), NestedScrollView(this).apply { addView(body) })
        toolbar.menu.add("Mark as personal number").setOnMenuItemClickListener {
            markPersonal(); true
        }
        load()
    }

    /**
     * Saving on pause persists edits whenever the user leaves, including through Back or the
     * toolbar.
     */
    override fun onPause() { super.onPause(); save() }
    /**
     * Reloads on return so changes made while the screen was stopped, such as a call edited in
     * CallEditActivity, appear. onPause has already saved, so no edits are lost.
     */
    override fun onRestart() { super.onRestart(); load() }

    // ---- load ----------------------------------------------------------------

    private fun load() {
        // Reads everything on a background path and hands one Pair(Triple(lead, calls, tags),
        // meta) to the callback, which renders it.
        Repo.async({
            val db = Db.get(this)
            val l = db.lead(norm)
            // Every stored call is loaded, then only those with the same normalized number are
            // kept.
            val calls = db.allCalls().filter { it.norm == norm }
            val tags = db.list("tag")
            Triple(l, calls, tags).let { pack -> pack to db.allMeta() }
        }) { (pack, meta) ->
            render(pack.first, pack.second, pack.third, meta)
        }
    }

    /**
     * Rebuilds the entire body from scratch and resets the editable state from the stored lead.
     */
    private fun render(l: LeadInfo, calls: List<CallRecord>, tags: List<String>, meta: Map<Long, CallMeta>) {
        lead = l
        followUp = l.followUpAt
        selectedTag = l.tag

        // Prefers the lead's own name; otherwise falls back to the first call carrying a non-blank
        // name. For example, a blank lead name with calls named null, "Ravi" gives "Ravi".
        val displayName = l.name?.takeIf { it.isNotBlank() }
            ?: calls.firstOrNull { !it.name.isNullOrBlank() }?.name
        // The first call in the list is treated as the most recent one here, and again in the
        // "Last call" stat.
        val displayNumber = calls.firstOrNull()?.number ?: number

        toolbar.title = displayName ?: Phone.pretty(displayNumber)
        body.removeAllViews()

        // --- header card ---
        body.addView(Ui.card(this, 16, Ui.vbox(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(Ui.avatar(this@ClientActivity, displayName ?: "#", 64))
            addView(Ui.text(this@ClientActivity, displayName ?: Phone.pretty(displayNumber),
                20f, bold = true).apply {
                gravity = Gravity.CENTER; layoutParams = Ui.lp(this@ClientActivity, top = 8)
            })
            if (displayName != null) {
                addView(Ui.text(this@ClientActivity, Phone.pretty(displayNumber), 14f,
                    R.color.text_secondary).apply { gravity = Gravity.CENTER })
            }
            l.tag?.let {
                val (bg, fg) = Ui.tagColors(it)
                addView(Ui.pill(this@ClientActivity, it, bg, fg).apply {
                    layoutParams = Ui.lp(this@ClientActivity, Ui.WRAP, Ui.WRAP, top = 6)
                })
            }
            // action row
            addView(Ui.hbox(this@ClientActivity).apply {
                gravity = Gravity.CENTER
                layoutParams = Ui.lp(this@ClientActivity, top = 14)
                addView(act("Call", R.drawable.ic_call, R.color.c_outgoing) { Actions.call(this@ClientActivity, displayNumber) })
                addView(act("WhatsApp", R.drawable.ic_chat, R.color.c_whatsapp) { Actions.whatsApp(this@ClientActivity, displayNumber) })
                addView(act("SMS", R.drawable.ic_sms, R.color.c_incoming) { Actions.sms(this@ClientActivity, displayNumber) })
                // Uses the label typed in the editor if it is non-blank, so an unsaved name still
                // goes to the contact.
                addView(act("Save", R.drawable.ic_person_add, R.color.brand_gold) {
                    val name = labelEt.text?.toString()?.takeIf { it.isNotBlank() } ?: displayName
                    Actions.saveContact(this@ClientActivity, displayNumber, name)
                })
            })
        }))

        // --- stats ---
        val talkSec = calls.sumOf { it.durationSec }
        body.addView(Ui.card(this, 12, Ui.hbox(this).apply {
            addView(stat("${calls.size}", "Calls"), Ui.lp(this@ClientActivity, 0, Ui.WRAP, 1f))
            // In counts calls whose CallType.group is 1, while Out counts calls whose raw type is
            // 2.
            addView(stat("${calls.count { CallType.group(it.type) == 1 }}" + " / " +
                       "${calls.count { it.type == 2 }}", "In / Out"), Ui.lp(this@ClientActivity, 0, Ui.WRAP, 1f))
            addView(stat(Durations.short(talkSec), "Talk time"), Ui.lp(this@ClientActivity, 0, Ui.WRAP, 1f))
            addView(stat(calls.firstOrNull()?.let { Ui.ago(it.timestamp) } ?: "—", "Last call"),
                Ui.lp(this@ClientActivity, 0, Ui.WRAP, 1f))
        }).apply { layoutParams = Ui.lp(this@ClientActivity, top = 10) })

        // --- lead info editor ---
        body.addView(Ui.sectionTitle(this, "Lead details"))
        body.addView(Ui.vbox(this).apply {
            addView(Ui.text(this@ClientActivity, "Tag", 12.5f, R.color.text_secondary))
            val chips = com.google.android.material.chip.ChipGroup(this@ClientActivity).apply {
                isSingleSelection = true
            }
            tags.forEach { t ->
                chips.addView(Ui.chip(this@ClientActivity, t).apply {
                    id = android.view.View.generateViewId()
                    isChecked = t == l.tag
                    setOnClickListener(DetailClickListener(this@ClientActivity, this, t, 1))
                })
            }
            addView(chips)
            // A stored tag that is no longer in the tag list gets no chip, so it is shown as text
            // instead; selectedTag still keeps it unless a chip is chosen.
            if (!l.tag.isNullOrBlank() && l.tag !in tags) {
                addView(Ui.text(this@ClientActivity, "Current tag: ${l.tag}", 12f, R.color.text_secondary))
            }
            addView(field("Contact name / label", labelEt, l.name))
            addView(field("Project interested", projectEt, l.project))
            addView(field("Notes", notesEt, l.notes, multiline = true))

            // follow-up reminder
            addView(Ui.hbox(this@ClientActivity).apply {
                layoutParams = Ui.lp(this@ClientActivity, top = 12)
                // 2130903728: theme attribute for the reminder button's style
                val fuBtn = MaterialButton(this@ClientActivity, null, 2130903728).apply {
                    setIconResource(R.drawable.ic_alarm)
                    // Shows the stored reminder time, or the default prompt when there is none.
                    text = followUp?.let { Ui.whenText(it) } ?: "Set follow-up reminder"
                    setOnClickListener(ClickRouter(this@ClientActivity, 5, this))
                }
                addView(fuBtn, Ui.lp(this@ClientActivity, 0, Ui.WRAP, 1f))
                // 2130903152: theme attribute for the clear button's style
                val clearBtn = MaterialButton(this@ClientActivity, null, 2130903152).apply {
                    text = "Clear"
                    visibility = if (followUp == null) android.view.View.GONE else android.view.View.VISIBLE
                    // The clear button starts hidden when there is no reminder, and the time
                    // handler shows it again after a pick.
                    setOnClickListener(DetailClickListener(this@ClientActivity, fuBtn, this, 2))
                }
                // the picker shows the clear button again through this tag
                fuBtn.tag = clearBtn
                addView(clearBtn)
            })

            addView(MaterialButton(this@ClientActivity).apply {
                text = "Save"
                setIconResource(R.drawable.ic_check)
                layoutParams = Ui.lp(this@ClientActivity, top = 12)
                setOnClickListener(ClickRouter(this@ClientActivity, 6, this@ClientActivity))
            })
        }.let { Ui.card(this, 14, it) })

        // --- call history ---
        body.addView(Ui.sectionTitle(this, "Call history (${calls.size})"))
        body.addView(Ui.vbox(this).apply {
            if (calls.isEmpty()) addView(Ui.empty(this@ClientActivity, "No calls with this number yet"))
            // History shows at most 300 rows; the section title still counts every call. A
            // one-pixel divider goes before every row except the first.
            calls.take(300).forEachIndexed { i, c ->
                if (i > 0) View(this@ClientActivity).also { it.setBackgroundColor(Ui.color(this@ClientActivity, R.color.divider)) }
                    .let { addView(it, LinearLayout.LayoutParams(Ui.MATCH, 1)) }
                addView(Ui.hbox(this@ClientActivity).apply {
                    setPadding(Ui.dp(this@ClientActivity, 12), Ui.dp(this@ClientActivity, 10),
                        Ui.dp(this@ClientActivity, 12), Ui.dp(this@ClientActivity, 10))
                    isClickable = true
                    addView(Ui.icon(this@ClientActivity, Ui.typeIcon(c.type), Ui.typeColor(this@ClientActivity, c.type), 20))
                    addView(Ui.vbox(this@ClientActivity).apply {
                        layoutParams = Ui.lp(this@ClientActivity, 0, Ui.WRAP, 1f, 12)
                        addView(Ui.text(this@ClientActivity,
                            "${CallType.label(c.type)} · ${Ui.whenText(c.timestamp)}", 14f))
                        val m = meta[c.id]
                        // Joins disposition and note with " · "; when both are missing the string
                        // is empty and no sub-line is added.
                        val sub = listOfNotNull(m?.disposition, m?.note?.let { "📝 $it" }).joinToString(" · ")
                        if (sub.isNotEmpty()) addView(Ui.text(this@ClientActivity, sub, 12.5f,
                            R.color.brand_blue, maxLines = 2))
                    })
                    // A zero-length call shows a dash instead of a duration.
                    addView(Ui.text(this@ClientActivity,
                        if (c.durationSec > 0) Durations.short(c.durationSec) else "—", 13.5f, bold = true))
                    addView(Ui.icon(this@ClientActivity, R.drawable.ic_edit,
                        Ui.color(this@ClientActivity, R.color.text_secondary), 16)
                        .also { (it.layoutParams as LinearLayout.LayoutParams).marginStart = Ui.dp(this@ClientActivity, 10) })
                    setOnClickListener(DetailClickListener(this@ClientActivity, this@ClientActivity, c, 3))
                })
            }
        }.let { Ui.card(this, 0, it) })

        // spacer below the last card
        body.addView(android.view.View(this),
            LinearLayout.LayoutParams(1, Ui.dp(this, 30)))

        // Set only after every view exists, which lets save run from now on.
        loaded = true
    }

    // ---- parts ---------------------------------------------------------------

    private fun act(label: String, icon: Int, color: Int, fn: () -> Unit): LinearLayout =
        Ui.vbox(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(Ui.roundAction(this@ClientActivity, icon, Ui.color(this@ClientActivity, color), 46, fn)
                .also { (it.layoutParams as LinearLayout.LayoutParams).marginStart = 0 })
            addView(Ui.text(this@ClientActivity, label, 12f, R.color.text_secondary).apply {
                gravity = Gravity.CENTER; layoutParams = Ui.lp(this@ClientActivity, Ui.WRAP, Ui.WRAP, top = 4)
            })
            // Zero width with weight 1 makes each action share the row equally.
            layoutParams = Ui.lp(this@ClientActivity, 0, Ui.WRAP, 1f)
        }

    private fun stat(value: String, caption: String): LinearLayout = Ui.vbox(this).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        addView(Ui.text(this@ClientActivity, value, 17f, bold = true).apply { gravity = Gravity.CENTER })
        addView(Ui.text(this@ClientActivity, caption, 11.5f, R.color.text_secondary).apply { gravity = Gravity.CENTER })
    }

    // 2130904092: theme attribute for the text field style
    private fun field(hint: String, et: TextInputEditText, value: String?, multiline: Boolean = false): View =
        TextInputLayout(this, null, 2130904092).apply {
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            val r = Ui.dp(context, 10).toFloat()
            setBoxCornerRadii(r, r, r, r)
            this.hint = hint
            layoutParams = Ui.lp(this@ClientActivity, top = 10)
            // A null stored value shows as an empty field.
            et.setText(value ?: "")
            if (multiline) { et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                et.minLines = 3; et.gravity = Gravity.TOP }
            else et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            // The same field is reused on every render, so it leaves the previous render's layout
            // first, and gets new layout params in place of the ones that layout gave it.
            (et.parent as? android.view.ViewGroup)?.removeView(et)
            addView(et, LinearLayout.LayoutParams(Ui.MATCH, Ui.WRAP))
        }

    /**
     * Opens at the existing reminder if there is one, otherwise tomorrow at 11:00 local time.
     */
    private fun pickFollowUp(btn: MaterialButton) {
        val zone = ZoneId.systemDefault()
        val start = followUp?.let { LocalDateTime.ofInstant(Instant.ofEpochMilli(it), zone) }
            ?: LocalDateTime.now().plusDays(1).withHour(11).withMinute(0)
        // monthValue is one-based and DatePickerDialog expects zero-based, so March (3) is passed
        // as 2; the time handler adds the 1 back.
        DatePickerDialog(this, DatePickerListener(this, start, zone, btn), start.year, start.monthValue - 1, start.dayOfMonth).show()
    }

    /**
     * Confirming writes the exclusion and closes the screen; Cancel does nothing.
     */
    private fun markPersonal() {
        AlertDialog.Builder(this)
            .setTitle("Mark as personal number?")
            .setMessage("Calls with this number will be left out of the dashboard, lists and exports. "
                + "Undo any time in Settings → Personal numbers.")
            .setPositiveButton("Mark personal", ClientClickListener(1, this))
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Persists the editor. Called from the Save button and whenever the screen leaves the foreground. */
    private fun save() {
        // Skips saving until the first render has filled the editor, so the empty placeholder is
        // never written.
        if (!loaded) return
        // Blank or whitespace-only text becomes null. The number falls back to the intent's raw
        // number when the stored lead has none.
        val updated = lead.copy(
            norm = norm,
            number = lead.number.ifEmpty { number },
            name = labelEt.text?.toString()?.trim()?.ifEmpty { null },
            tag = selectedTag,
            project = projectEt.text?.toString()?.trim()?.ifEmpty { null },
            notes = notesEt.text?.toString()?.trim()?.ifEmpty { null },
            followUpAt = followUp
        )
        // With data-class equality an unchanged editor causes no write, which matters because
        // every pause calls this.
        if (updated == lead) return
        lead = updated
        // The application context is used instead of the activity, which may be finishing when
        // onPause triggers this.
        val app = applicationContext
        Repo.write(app, { it.saveLead(updated) }) {
            // The reminder is rescheduled only after the lead write completes, using the saved
            // values, including a null followUpAt.
            Reminders.schedule(app, updated.norm, updated.number, updated.name, updated.followUpAt)
        }
    }
}
