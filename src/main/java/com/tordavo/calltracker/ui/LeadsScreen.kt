/*
 * Builds a scrollable leads page from a Snapshot: a stats card, follow-up reminders sorted into
 * overdue, today and upcoming by due time, and a lead list filtered by a tag chosen from a chip
 * row. render clears and rebuilds the whole body on each call, using caller names and latest call
 * times taken from the snapshot's call log. The only state kept between renders is tagFilter. The
 * companion functions take the screen explicitly, either to set that filter and render again or to
 * open the client view for a number.
 */
package com.tordavo.calltracker.ui

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import com.tordavo.calltracker.R
import com.tordavo.calltracker.data.Snapshot
import com.tordavo.calltracker.model.LeadInfo
import com.tordavo.calltracker.model.Phone
import com.google.android.material.chip.ChipGroup
import java.time.LocalDate
import java.time.ZoneId

/**
 * Lead management: follow-up reminders (overdue / today / upcoming),
 * leads grouped by tag, and quick call/WhatsApp on every lead.
 */
class LeadsScreen(private val ctx: MainActivity) : Screen(ctx) {

    private val body = Ui.vbox(ctx, 12)
    override val view: View = NestedScrollView(ctx).apply { addView(body) }

    /**
     * Null means the "All" chip, which shows every lead with a non-blank tag. Otherwise it matches
     * one tag exactly; it is changed only by selectTagAndRender.
     */
    private var tagFilter: String? = null

    private fun divider() = View(ctx).apply {
        setBackgroundColor(Ui.color(ctx, R.color.divider))
        layoutParams = LinearLayout.LayoutParams(Ui.MATCH, 1)
    }

    /**
     * Precedence is a non-blank lead name, then a name from the call log for the normalized
     * number, then the formatted number, using norm when number is empty.
     */
    private fun nameOf(names: HashMap<String, String>, l: LeadInfo): String =
        l.name?.takeIf { it.isNotBlank() } ?: names[l.norm] ?: Phone.pretty(l.number.ifEmpty { l.norm })

    /** One lead row: avatar, name, subtitle, tag pill, call + WhatsApp actions. */
    private fun row(names: HashMap<String, String>, l: LeadInfo, sub: String, subColor: Int): View {
        val display = nameOf(names, l)
        // The call button, the WhatsApp button and the row click all use this value, so an empty
        // number falls back to norm.
        val number = l.number.ifEmpty { l.norm }
        val row = Ui.hbox(ctx).apply {
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10))
            addView(Ui.avatar(ctx, display, 40))
            addView(Ui.vbox(ctx).apply {
                // Zero width with weight 1 gives the text column all leftover space, which pushes
                // the two action buttons to the end of the row.
                layoutParams = Ui.lp(ctx, 0, Ui.WRAP, 1f, 12)
                addView(Ui.hbox(ctx).apply {
                    addView(Ui.text(ctx, display, 15f, bold = true, maxLines = 1).apply {
                        layoutParams = Ui.lp(ctx, 0, Ui.WRAP, 1f)
                    })
                })
                if (sub.isNotBlank()) addView(Ui.text(ctx, sub, 12.5f, subColor, maxLines = 1))
                l.tag?.takeIf { it.isNotBlank() }?.let { t ->
                    val (bg, fg) = Ui.tagColors(t)
                    addView(Ui.pill(ctx, t, bg, fg).apply {
                        layoutParams = Ui.lp(ctx, Ui.WRAP, Ui.WRAP, top = 3)
                    })
                }
            })
            addView(Ui.roundAction(
                ctx, R.drawable.ic_call, Ui.color(ctx, R.color.c_outgoing), 36
            ) { Actions.call(ctx, number) })
            addView(Ui.roundAction(
                ctx, R.drawable.ic_chat, Ui.color(ctx, R.color.c_whatsapp), 36
            ) { Actions.whatsApp(ctx, number) })
        }
        row.isClickable = true
        row.setOnClickListener(ClickRouter(this, 7, number))
        return row
    }

    private fun stat(num: Int, label: String, color: Int) = Ui.vbox(ctx).apply {
        addView(Ui.text(ctx, num.toString(), 24f, color, true))
        addView(Ui.text(ctx, label, 12f, R.color.text_secondary))
    }

    override fun render(s: Snapshot) {
        // Clearing first lets render run again after a filter change without duplicating views.
        body.removeAllViews()
        val names = HashMap<String, String>()
        for (c in s.calls) {
            val n = c.name
            // The first non-blank name met in call order is kept for each number; later names
            // never replace it.
            if (!n.isNullOrBlank() && c.norm !in names) names[c.norm] = n
        }

        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        // Start of the next local day in the device zone; at 15:00, "today" covers 15:00 up to the
        // next midnight.
        val tomorrowStart = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()

        val dated = s.leads.values.filter { it.followUpAt != null }.sortedBy { it.followUpAt }
        // Only leads with a non-null followUpAt are in dated, and the three filters split them
        // with no overlap. A reminder set for earlier today counts as overdue, not today; each
        // bucket keeps the ascending order.
        val overdue = dated.filter { it.followUpAt!! < now }
        val today = dated.filter { it.followUpAt!! in now until tomorrowStart }
        val upcoming = dated.filter { it.followUpAt!! >= tomorrowStart }

        // Summary stats
        body.addView(Ui.card(ctx, 14, Ui.hbox(ctx).apply {
            addView(stat(overdue.size, "Overdue", R.color.c_missed),
                Ui.lp(ctx, 0, Ui.WRAP, 1f))
            addView(stat(today.size, "Due today", R.color.brand_gold),
                Ui.lp(ctx, 0, Ui.WRAP, 1f))
            addView(stat(upcoming.size, "Upcoming", R.color.brand_blue),
                Ui.lp(ctx, 0, Ui.WRAP, 1f))
            // Counts every tagged lead, whatever chip is selected.
            addView(stat(s.leads.values.count { !it.tag.isNullOrBlank() }, "Tagged leads", R.color.text_primary),
                Ui.lp(ctx, 0, Ui.WRAP, 1f))
        }))

        // --- Follow-ups: overdue first, then today, then upcoming -------------
        body.addView(Ui.sectionTitle(ctx, "Follow-ups"))
        val fol = Ui.vbox(ctx)
        // The hint appears only when no lead has a reminder at all.
        if (dated.isEmpty()) {
            fol.addView(Ui.empty(
                ctx,
                "No follow-ups yet.\nOpen any number and tap “Set follow-up reminder”."
            ))
        }
        // At most 50 rows, overdue first; a divider goes before every row except the first.
        for ((i, l) in (overdue + today + upcoming).take(50).withIndex()) {
            if (i > 0) fol.addView(divider())
            val at = l.followUpAt!!
            // Repeats the bucket bounds so each row's subtitle colour matches its section.
            val color = when {
                at < now -> R.color.c_missed
                at < tomorrowStart -> R.color.brand_gold
                else -> R.color.text_secondary
            }
            val label = if (at < now) "Overdue · " else ""
            fol.addView(row(names, l, "⏰ $label${Ui.whenText(at)}", color))
        }
        body.addView(Ui.card(ctx, 0, fol))

        // --- Leads by tag ------------------------------------------------------
        body.addView(Ui.sectionTitle(ctx, "Leads by tag"))
        val chips = ChipGroup(ctx).apply {
            setSingleLine(true)
            setSingleSelection(true)
            // With single selection required, a checked chip cannot be unchecked by tapping it
            // again.
            setSelectionRequired(true)
        }
        // The leading null entry becomes the "All" chip, counted as every lead with a non-blank
        // tag.
        for (t in listOf<String?>(null) + s.tags) {
            val count = s.leads.values.count {
                if (t == null) !it.tag.isNullOrBlank() else it.tag == t
            }
            val chip = Ui.chip(ctx, "${t ?: "All"} ($count)").apply {
                id = View.generateViewId()
                // If tagFilter is not among s.tags, no chip starts checked.
                isChecked = t == tagFilter
                setOnClickListener(DetailClickListener(this@LeadsScreen, t, s, 6))
            }
            chips.addView(chip)
        }
        body.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(chips)
        })

        // Newest contact first (latest call per number).
        val freshest = HashMap<String, Long>()
        for (c in s.calls) {
            // Keeps the largest timestamp per number; numbers with no calls sort last through the
            // 0L default.
            val prev = freshest[c.norm] ?: 0L
            if (prev < c.timestamp) freshest[c.norm] = c.timestamp
        }
        val current = tagFilter
        val filtered = s.leads.values
            .filter { if (current == null) !it.tag.isNullOrBlank() else it.tag == current }
            .sortedByDescending { freshest[it.norm] ?: 0L }
        val lst = Ui.vbox(ctx)
        if (filtered.isEmpty()) lst.addView(Ui.empty(ctx, "No leads with this tag yet"))
        // The list is capped at 200 rows.
        for ((i, l) in filtered.take(200).withIndex()) {
            if (i > 0) lst.addView(divider())
            val last = freshest[l.norm]
            // For example, project "Tower A" with a call gives "🏢 Tower A · last call …". With
            // neither, the text is empty and row adds no subtitle.
            val sub = listOfNotNull(
                l.project?.takeIf { it.isNotBlank() }?.let { "🏢 $it" },
                last?.let { "last call " + Ui.ago(it) }
            ).joinToString(" · ")
            lst.addView(row(names, l, sub, R.color.text_secondary))
        }
        body.addView(Ui.card(ctx, 0, lst).apply {
            layoutParams = Ui.lp(ctx, top = 8)
        })

        // Empty 24dp spacer at the bottom of the scroll content.
        body.addView(View(ctx), LinearLayout.LayoutParams(1, Ui.dp(ctx, 24)))
    }

    companion object {
        /**
         * Starts ClientActivity for the given number from the screen's activity.
         */
        @JvmStatic fun openClientFromRow(screen: LeadsScreen, number: String, v: View) { screen.act.startActivity(ClientActivity.intent(screen.ctx, number)) }

        /**
         * Renders again from the snapshot passed in, not from any newer data.
         */
        @JvmStatic fun selectTagAndRender(screen: LeadsScreen, tag: String?, s: Snapshot, v: View) {
            screen.tagFilter = tag
            screen.render(s)
        }
    }
}
