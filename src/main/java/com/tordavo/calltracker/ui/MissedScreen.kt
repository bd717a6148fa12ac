/*
 * Builds the missed-callers screen: render clears body and rebuilds it from a Snapshot. It gets
 * the list from CallStats.missedNotCalledBack for the selected day window, then adds a summary
 * card, a single-select range chip group and one row per MissedLead. The days field is the only
 * state kept between renders. selectDays changes it and re-renders from the same snapshot, while
 * onRefresh asks the activity to reload and stops the spinner when that finishes. Listeners are
 * given the screen plus a value, and the companion's @JvmStatic functions act on the screen
 * through their parameters.
 */
package com.tordavo.calltracker.ui

import android.view.View
import android.widget.LinearLayout

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.tordavo.calltracker.R
import com.tordavo.calltracker.data.Prefs
import com.tordavo.calltracker.data.Snapshot
import com.tordavo.calltracker.model.CallStats
import com.tordavo.calltracker.model.MissedLead

/** Missed callers that haven't been called back yet. */
class MissedScreen(act: MainActivity) : Screen(act) {

    /**
     * Private alias of the activity, also read by openClient in the companion object.
     */
    private val ctx = act
    override val view: View
    /**
     * Public so onRefresh in the companion can clear isRefreshing once the reload finishes.
     */
    val refresh: SwipeRefreshLayout
    private val body = Ui.vbox(act, 12)
    /**
     * Range in days for the missed list, where 0 means no lower bound; it starts at 30 to match
     * the Last 30 days chip and is written only by selectDays.
     */
    private var days = 30

    init {
        refresh = SwipeRefreshLayout(act).apply {
            // SwipeRefreshLayout holds a single child, so body is wrapped in a NestedScrollView
            // and the pull gesture keeps working while the list scrolls.
            addView(androidx.core.widget.NestedScrollView(act).apply { addView(body) })
            setColorSchemeColors(Ui.color(act, R.color.brand_blue))
            setOnRefreshListener(ScreenActionListener(act, this@MissedScreen, 2))
        }
        view = refresh
    }

    override fun render(s: Snapshot) {
        // Clearing first means a re-render after a range change or reload never stacks duplicate
        // cards.
        body.removeAllViews()
        // days == 0 means "all time"
        val cutoff = if (days == 0) 0L else System.currentTimeMillis() - days * 24L * 3600_000
        val missed = CallStats.missedNotCalledBack(s.calls, s.rules, cutoff)
        // Counts leads whose calls never connected; the count feeds the summary sentence, and the
        // same flag drives the Never attended badge in row.
        val neverAttended = missed.count { !it.everConnected }

        body.addView(Ui.card(ctx, 16, Ui.vbox(ctx).apply {
            addView(Ui.text(ctx, "Not called back", 13f, R.color.text_secondary))
            addView(Ui.hbox(ctx).apply {
                addView(Ui.text(ctx, "${missed.size}", 34f, R.color.c_missed, bold = true))
                addView(Ui.text(ctx, "  numbers waiting for your call", 14f, R.color.text_secondary))
            })
            addView(Ui.text(ctx, "$neverAttended of them were never " +
                "attended at all. A number leaves this list as soon as you call it " +
                "back or talk to them.", 12.5f, R.color.text_secondary).apply {
                layoutParams = Ui.lp(ctx, top = 4)
            })
        }))

        val chips = com.google.android.material.chip.ChipGroup(ctx).apply {
            isSingleSelection = true
            isSelectionRequired = true
            layoutParams = Ui.lp(ctx, top = 8)
        }
        // Each chip carries its day count, with 0 for All time, and the chip whose value equals
        // days starts checked.
        for ((label, d) in listOf("Last 7 days" to 7, "Last 30 days" to 30, "All time" to 0)) {
            chips.addView(Ui.chip(ctx, label).apply {
                // ChipGroup tracks checked chips by view id, so each chip needs a unique one.
                id = android.view.View.generateViewId()
                isChecked = d == days
                // The current snapshot goes to the listener with the chip's day count, so a range
                // change can re-render without fetching data.
                setOnClickListener(CallItemClickListener(this@MissedScreen, d, s))
            })
        }
        body.addView(chips)

        val list = Ui.vbox(ctx)
        // When the list is empty, the caught-up message is shown; the card is still added below,
        // so the layout keeps its shape.
        if (missed.isEmpty()) {
            list.addView(Ui.empty(ctx, "All caught up 🎉\nEvery missed caller has been called back."))
        }
        // A one-pixel divider goes before every row except the first, so dividers appear only
        // between rows.
        missed.forEachIndexed { i, m ->
            if (i > 0) list.addView(View(ctx).apply {
                setBackgroundColor(Ui.color(ctx, R.color.divider))
            }, LinearLayout.LayoutParams(Ui.MATCH, 1))
            list.addView(row(m, s))
        }
        body.addView(Ui.card(ctx, 0, list).apply {
            layoutParams = Ui.lp(ctx, top = 6)
        })
        // A trailing 24 dp spacer keeps the last card off the bottom edge.
        body.addView(View(ctx), LinearLayout.LayoutParams(1, Ui.dp(ctx, 24)))
    }

    /**
     * Builds one row with the avatar, name, missed summary, optional badges, and call and WhatsApp
     * buttons; a tap on the row goes to a ClickRouter holding m.
     */
    private fun row(m: MissedLead, s: Snapshot): View {
        val r = Ui.hbox(ctx).apply {
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10))
        }
        r.addView(Ui.avatar(ctx, m.displayName, 42))
        val col = Ui.vbox(ctx).apply {
            layoutParams = Ui.lp(ctx, 0, Ui.WRAP, 1f, 12)
        }
        col.addView(Ui.text(ctx, m.displayName, 15f, bold = true, maxLines = 1))
        col.addView(Ui.text(ctx, "${m.missedCount} missed · last ${Ui.ago(m.lastMissedAt)}",
            12.5f, R.color.c_missed, maxLines = 1))
        val badges = Ui.hbox(ctx).apply { layoutParams = Ui.lp(ctx, top = 3) }
        if (!m.everConnected)
            badges.addView(Ui.pill(ctx, "Never attended",
                0x33F5C518, Ui.color(ctx, R.color.c_never)).apply {
                layoutParams = Ui.lp(ctx, Ui.WRAP, Ui.WRAP, right = 6)
            })
        // The tag comes from the lead stored under m.norm, if there is one, and Ui.tagColors gives
        // the colour pair used for its pill.
        s.leads[m.norm]?.tag?.let {
            val c = Ui.tagColors(it)
            badges.addView(Ui.pill(ctx, it, c.first, c.second))
        }
        // The badge row is added only when it holds at least one pill.
        if (badges.childCount > 0) col.addView(badges)
        r.addView(col)

        r.addView(Ui.roundAction(ctx, R.drawable.ic_call,
            Ui.color(ctx, R.color.c_outgoing), 38) { Actions.call(ctx, m.number) })
        r.addView(Ui.roundAction(ctx, R.drawable.ic_chat,
            Ui.color(ctx, R.color.c_whatsapp), 38) {
            // The message is read from Prefs on each tap, so a changed setting applies without
            // re-rendering.
            Actions.whatsApp(ctx, m.number, Prefs(ctx).missedMessage)
        })
        r.isClickable = true
        r.setOnClickListener(ClickRouter(this, 10, m))
        return r
    }

    companion object {
        /**
         * Reloads through the activity and turns off the refresh spinner in the completion
         * callback.
         */
        @JvmStatic fun onRefresh(act: MainActivity, screen: MissedScreen) { act.reload(true) { screen.refresh.isRefreshing = false } }

        @JvmStatic fun selectDays(screen: MissedScreen, days: Int, s: Snapshot, v: View) { screen.days = days; screen.render(s) }

        @JvmStatic fun openClient(screen: MissedScreen, m: MissedLead, v: View) {
            // Opens the client page for the lead's number.
            screen.act.startActivity(com.tordavo.calltracker.ui.ClientActivity.intent(screen.ctx, m.number))
        }
    }
}
