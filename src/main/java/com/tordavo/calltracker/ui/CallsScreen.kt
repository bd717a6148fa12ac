/*
 * Shows the call list inside a swipe-to-refresh list, topped by a search box, a row of type,
 * date-range and duration chips, and a one-line summary. Every input change rewrites the immutable
 * `filter` (and `rangeLabel`) and then calls apply(), which re-filters the latest Snapshot passed
 * to render() and pushes the rows to the adapter. Nothing is shown until render() has stored a
 * snapshot. When the adapter reports selected rows, the selection bar replaces the filter area.
 * Bulk and menu actions write through Repo and then reload the activity.
 */
package com.tordavo.calltracker.ui

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.tordavo.calltracker.AppResources
import com.tordavo.calltracker.data.Prefs
import com.tordavo.calltracker.data.Repo
import com.tordavo.calltracker.data.Snapshot
import com.tordavo.calltracker.model.CallRecord
import com.tordavo.calltracker.model.CallStats
import com.tordavo.calltracker.model.Durations
import com.tordavo.calltracker.model.Period
import com.tordavo.calltracker.model.Ranges
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.time.Instant
import java.time.ZoneOffset

/** Calls list with search, type/date/duration filters and bulk actions on selected calls. */
class CallsScreen(act: MainActivity) : Screen(act) {
    /**
     * Assigned once in init to the root vertical box, so the whole screen hangs off `root`.
     */
    override val view: View

    private val ctx: MainActivity = act
    /**
     * Latest data from render(); null until the first render, and apply() does nothing while it is
     * null.
     */
    private var snap: Snapshot? = null
    /**
     * Current search, type, range and minimum-duration criteria, replaced with copy() on each
     * change.
     */
    private var filter = CallStats.Filter()
    /**
     * Text shown on the range chip, kept apart from the filter because a range value carries no
     * label of its own.
     */
    private var rangeLabel = "All time"

    private lateinit var adapter: CallAdapter
    private val root = Ui.vbox(ctx)
    private val summary = Ui.text(ctx, "", 12.5f, AppResources.color.text_secondary)
    private val typeChips = ChipGroup(ctx)
    private val rangeChip = Ui.chip(ctx, "All time", false)
    private val durChip = Ui.chip(ctx, "Any length", false)
    private val selBar = Ui.hbox(ctx)
    private val selCount = Ui.text(ctx, "", 15f, bold = true)
    private val filters = Ui.vbox(ctx)

    init {
        view = root
        val search = TextInputEditText(ctx, null)
        // Together with the next line this lets the root take focus ahead of its children, so
        // initial focus can rest on the container instead of the search field.
        view.isFocusableInTouchMode = true
        (view as ViewGroup).descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        val searchLayout = TextInputLayout(ctx, null, AppResources.attr.textInputOutlinedStyle).apply {
            hint = "Search name or number"
            setStartIconDrawable(AppResources.drawable.ic_search)
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            val margin = Ui.dp(ctx, 12).toFloat()
            setBoxCornerRadii(margin, margin, margin, margin)
            boxBackgroundColor = Ui.color(ctx, AppResources.color.card_bg)
            setBoxStrokeColor(Ui.color(ctx, AppResources.color.card_stroke))
            setBoxStrokeColorStateList(ColorStateList.valueOf(Ui.color(ctx, AppResources.color.card_stroke)))
            setStartIconTintList(ColorStateList.valueOf(Ui.color(ctx, AppResources.color.text_secondary)))
            addView(search)
        }
        search.isSingleLine = true
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(sequence: Editable?) {
                // A null Editable becomes an empty query, and the type, range and duration
                // criteria are kept.
                filter = filter.copy(query = sequence?.toString().orEmpty())
                apply()
            }
        })

        filters.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), 0)
        filters.addView(searchLayout)

        typeChips.isSingleLine = true
        // Single selection with selection required keeps exactly one type chip checked at all
        // times, so the group value is always defined.
        typeChips.isSingleSelection = true
        typeChips.isSelectionRequired = true
        // Chip label to call-log type (null = all types)
        val filterTargets = listOf(
            "All" to null,
            "Incoming" to 1, "Outgoing" to 2,
            "Missed" to 3, "Rejected" to 5
        )
        // Each chip's tag holds its type value so preset() can find the matching chip later, and
        // only the null-valued "All" chip starts checked.
        for ((label, value) in filterTargets) {
            typeChips.addView(Ui.chip(ctx, label).apply {
                id = View.generateViewId()
                tag = value
                isChecked = value == null
                setOnClickListener(ClickRouter(this@CallsScreen, 4, value))
            })
        }
        rangeChip.setChipIconResource(AppResources.drawable.ic_calendar)
        rangeChip.isChipIconVisible = true
        rangeChip.setOnClickListener(CallsScreenClickListener(this, 0))
        durChip.setChipIconResource(AppResources.drawable.ic_history)
        durChip.isChipIconVisible = true
        durChip.setOnClickListener(CallsScreenClickListener(this, 1))
        val filterRow = Ui.hbox(ctx).apply {
            addView(typeChips)
            // Fixed 8dp spacers separate the type chips from the range chip and the duration chip.
            addView(View(ctx), LinearLayout.LayoutParams(Ui.dp(ctx, 8), 1))
            addView(rangeChip)
            addView(View(ctx), LinearLayout.LayoutParams(Ui.dp(ctx, 8), 1))
            addView(durChip)
        }
        // The chip row is wider than a phone screen, so it scrolls sideways with the scroll bar
        // hidden.
        val scroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(filterRow) }
        filters.addView(scroll)
        summary.layoutParams = Ui.lp(ctx, left = 4, top = 2, bottom = 4)
        filters.addView(summary)
        root.addView(filters)

        selBar.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 6), Ui.dp(ctx, 8), Ui.dp(ctx, 6))
        selBar.setBackgroundColor(Ui.color(ctx, AppResources.color.sel_bar))
        selBar.addView(Ui.icon(ctx, AppResources.drawable.ic_close, Ui.color(ctx, AppResources.color.text_primary), 24).apply {
            setOnClickListener(CallsScreenClickListener(this@CallsScreen, 2))
        })
        selCount.setTextColor(Ui.color(ctx, AppResources.color.text_primary))
        selCount.layoutParams = Ui.lp(ctx, 0, Ui.WRAP, 1f, 12)
        selBar.addView(selCount)
        // The four buttons act on the adapter's current selection: select all rows, set a tag, set
        // an outcome, or hide.
        selBar.addView(makeButton("All") { adapter.selectAll() })
        selBar.addView(makeButton("Tag") { bulkTag() })
        selBar.addView(makeButton("Outcome") { bulkOutcome() })
        selBar.addView(makeButton("Hide") { bulkHide() })
        // Hidden until the adapter's selection callback reports at least one selected row.
        selBar.visibility = View.GONE
        root.addView(selBar)

        adapter = CallAdapter(
            { act.startActivity(ClientActivity.intent(ctx, it.number)) },
            { rec, item -> menu(rec, item) },
            { count ->
                selBar.visibility = if (count > 0) View.VISIBLE else View.GONE
                // Selection mode and filtering are exclusive: with a count of 3 the bar shows "3
                // selected" and the filters are hidden, and at 0 the filters return.
                filters.visibility = if (count > 0) View.GONE else View.VISIBLE
                selCount.text = "$count selected"
            }
        )

        val list = RecyclerView(ctx, null).apply { layoutManager = LinearLayoutManager(ctx); adapter = this@CallsScreen.adapter }

        val swipe = SwipeRefreshLayout(ctx).apply {
            addView(list)
            setColorSchemeColors(Ui.color(ctx, AppResources.color.brand_blue))
            setOnRefreshListener(ScreenActionListener(act, this, 1))
        }
        // Height 0 with weight 1 gives the list all vertical space left below the filters and the
        // selection bar.
        root.addView(swipe, LinearLayout.LayoutParams(Ui.MATCH, 0, 1f))
    }

    /**
     * Builds a borderless text button for the selection bar, with minWidth cleared so short labels
     * stay compact.
     */
    private fun makeButton(label: String, onClick: () -> Unit) =
        MaterialButton(ctx, null, AppResources.attr.borderlessButtonStyle).apply {
            text = label
            setTextColor(Ui.color(ctx, AppResources.color.text_primary))
            setOnClickListener(ScreenClickRouter(onClick, 1))
            minWidth = 0
            setPadding(Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8), 0)
        }

    private fun apply() {
        val s = snap ?: return
        // Calls whose normalized number is in the excluded set are dropped before CallStats.filter
        // applies the query, type, range and duration criteria.
        val rows = CallStats.filter(act.visibleCalls(s).filter { it.norm !in s.rules.excluded }, filter)
        adapter.submit(rows, s)
        rangeChip.text = rangeLabel
        // A threshold of 0 or less reads "Any length". For example, 60 shows "> " followed by
        // Durations.short(60).
        durChip.text = if (filter.minDurationSec <= 0L) "Any length" else "> ${Durations.short(filter.minDurationSec)}"
        // Talk time sums durationSec over the filtered rows only. For example, rows of 30, 45 and
        // 60 seconds pass 135 to Durations.short.
        summary.text = "${rows.size} calls · talk time ${Durations.short(rows.sumOf { it.durationSec })}" +
            if (s.rules.excluded.isNotEmpty()) " · personal numbers hidden" else ""
    }

    // ---- call menu / actions ----
    private fun menu(call: CallRecord, item: String) {
        // Labels not listed here do nothing. Hide and restore act on this single call id, and the
        // list reloads only after the write finishes.
        when (item) {
            "SMS" -> Actions.sms(ctx, call.number)
            "Save contact" -> Actions.saveContact(ctx, call.number, call.name)
            "Edit", "Add note / outcome" -> act.startActivity(CallEditActivity.intent(ctx, call.id))
            "Hide from app" -> Repo.write(ctx, { it.setHidden(listOf(call.id), true) }) { act.reload() }
            "Restore original" -> Repo.write(ctx, { it.resetEdits(listOf(call.id)) }) { act.reload() }
        }
    }

    // ---- bulk actions ----
    private fun selectedCalls(): List<CallRecord> =
        adapter.items.filter { it.id in adapter.selected }

    private fun bulkTag() {
        val c = snap ?: return
        // The last entry clears the tag
        val values = (c.tags + "Remove tag").toTypedArray()
        androidx.appcompat.app.AlertDialog.Builder(ctx)
            .setTitle("Tag ${selectedCalls().map { it.norm }.distinct().size} numbers")
            .setItems(values, CallsDialogListener(values, this, 1))
            .show()
    }

    private fun bulkOutcome() {
        val c = snap ?: return
        // The last entry clears the outcome
        val values = (c.outcomes + "Clear outcome").toTypedArray()
        androidx.appcompat.app.AlertDialog.Builder(ctx)
            .setTitle("Outcome for ${adapter.selected.size} calls")
            .setItems(values, CallsDialogListener(values, this, 2))
            .show()
    }

    private fun bulkHide() {
        // The ids are copied when the dialog opens, so the later confirmation hides exactly these
        // calls.
        val ids = adapter.selected.toList()
        androidx.appcompat.app.AlertDialog.Builder(ctx)
            .setTitle("Hide ${ids.size} calls?")
            .setMessage("They disappear from lists and stats in this app (useful for personal calls). The phone's own call log is not touched. You can unhide them in Settings → Hidden calls.")
            .setPositiveButton("Hide", ScreenClickListener(this, ids, 1))
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ---- pickers ----
    private fun pickRange() {
        // Entries 1 to 4 must stay in the same order as Period's declared values, because
        // onRangeChosen maps index i to Period.values()[i - 1].
        val opts = arrayOf("All time", "Today", "Yesterday", "This week", "This month", "Custom…")
        androidx.appcompat.app.AlertDialog.Builder(ctx)
            .setTitle("Date range")
            .setItems(opts, CallsDialogListener(this, opts))
            .show()
    }

    companion object {
        // This is qualified so it calls the screen's apply() rather than the scope function.
        @JvmStatic fun onTypeChipClick(screen: CallsScreen, value: Int?, v: View): Unit = with(screen) {
            filter = filter.copy(group = value); screen.apply()
        }

        @JvmStatic fun onRangeClick(screen: CallsScreen, v: View) = screen.pickRange()

        @JvmStatic fun onDurationClick(screen: CallsScreen, v: View) = screen.pickDuration()

        @JvmStatic fun onClearSelectionClick(screen: CallsScreen, v: View) = screen.adapter.clearSelection()

        /**
         * Forces a reload and stops the refresh spinner once it completes.
         */
        @JvmStatic fun onRefresh(act: MainActivity, swipe: SwipeRefreshLayout) = act.reload(true) { swipe.isRefreshing = false }

        @JvmStatic fun onButtonClick(onClick: () -> Unit, v: View) = onClick()

        @JvmStatic fun onTagChosen(screen: CallsScreen, values: Array<String>, d: DialogInterface, idx: Int): Unit = with(screen) {
            val chosen = if (idx == values.size - 1) null else values[idx]
            // Maps each selected call's normalized number to its raw number, so calls that share a
            // normalized number become one map entry.
            val target = selectedCalls().associate { it.norm to it.number }
            // The selection is cleared only after the write completes, then the data reloads.
            Repo.write(ctx, { it.setTag(target, chosen) }) { adapter.clearSelection(); act.reload() }
        }

        @JvmStatic fun onOutcomeChosen(screen: CallsScreen, values: Array<String>, d: DialogInterface, idx: Int): Unit = with(screen) {
            // The last index is "Clear outcome" and becomes null, while any other index passes its
            // label through.
            val chosen = if (idx == values.size - 1) null else values[idx]
            val ids = adapter.selected.toList()
            Repo.write(ctx, { it.setOutcome(ids, chosen) }) { adapter.clearSelection(); act.reload() }
        }

        @JvmStatic fun onHideConfirmed(screen: CallsScreen, ids: List<Long>, d: DialogInterface, which: Int): Unit = with(screen) {
            // Hides only the ids captured when the dialog was built.
            Repo.write(ctx, { it.setHidden(ids, true) }) { adapter.clearSelection(); act.reload() }
        }

        @JvmStatic fun invokeWith(handler: (androidx.core.util.Pair<Long, Long>) -> Unit, range: androidx.core.util.Pair<Long, Long>) =
            handler(range)

        @JvmStatic fun onDurationChosen(screen: CallsScreen, thresholds: LongArray, d: DialogInterface, i: Int): Unit = with(screen) {
            // The index follows the labels array. For example, "More than 1 min" is index 3 and
            // gives thresholds[3] = 60 seconds.
            filter = filter.copy(minDurationSec = thresholds[i]); apply()
        }

        @JvmStatic fun onRangeChosen(screen: CallsScreen, opts: Array<String>, d: DialogInterface, i: Int): Unit = with(screen) {
            when (i) {
                // Index 0 removes any date limit and restores the "All time" label.
                0 -> { filter = filter.copy(range = null); rangeLabel = opts[0]; apply() }
                5 -> {
                    val picker = MaterialDatePicker.Builder.dateRangePicker().build()
                    picker.addOnPositiveButtonClickListener(ScreenActionDispatcher(1) {
                        // The date range picker reports selections as UTC-midnight epoch millis,
                        // so reading them in UTC yields the calendar days the user tapped.
                        val zone = ZoneOffset.UTC
                        val from = Instant.ofEpochMilli(it.first).atZone(zone).toLocalDate()
                        val to = Instant.ofEpochMilli(it.second).atZone(zone).toLocalDate()
                        filter = filter.copy(range = Ranges.days(from, to))
                        // Day/month label. For example, 3 March to 9 March reads "3/3 – 9/3".
                        rangeLabel = "${from.dayOfMonth}/${from.monthValue} – ${to.dayOfMonth}/${to.monthValue}"
                        apply()
                    })
                    picker.show(act.supportFragmentManager, "r")
                }
                else -> {
                    // Indices 1 to 4 map to the first four Period values, anchored to the current
                    // time.
                    val period = Period.values()[i - 1]
                    filter = filter.copy(range = Ranges.of(period, System.currentTimeMillis()))
                    rangeLabel = period.label
                    apply()
                }
            }
        }
    }

    private fun pickDuration() {
        // Seconds per option, index-aligned with labels below, so both arrays must keep the same
        // length and order.
        val thresholds = longArrayOf(0, 10, 30, 60, 120, 300, 600)
        val labels = arrayOf("Any length", "More than 10 sec", "More than 30 sec", "More than 1 min", "More than 2 min", "More than 5 min", "More than 10 min")
        androidx.appcompat.app.AlertDialog.Builder(ctx)
            .setTitle("Call duration")
            .setItems(labels, ScreenClickListener(this, thresholds, 2))
            .show()
    }

    /** Applies a preset filter and range label, keeping the current search query. */
    fun preset(f: CallStats.Filter, label: String) {
        // The search query is kept because this method does not touch the search box text, so the
        // two stay in agreement.
        this.filter = f.copy(query = this.filter.query)
        this.rangeLabel = label
        for (i in 0 until typeChips.childCount) {
            val chip = typeChips.getChildAt(i) as Chip
            // The tag comparison also matches the "All" chip, whose tag is null, when the preset
            // has no group.
            chip.isChecked = chip.tag == f.group
        }
        // Before the first render only the state is stored, and the first render() applies it.
        if (snap != null) apply()
    }

    override fun render(s: Snapshot) {
        snap = s
        // Edit mode is re-read from Prefs on every render before the rows are rebuilt.
        adapter.editMode = Prefs(ctx).editMode
        apply()
    }
}
