/*
 * Builds the call analytics page from a Snapshot: a header strip showing the active date range
 * with a period dropdown, then a collapsible two-page graph, a Summary/Analysis tab switch, and
 * either stat cards or ranked lists with an hourly chart. All view state lives in fields (period,
 * custom range, tab, graph page and toggles) and the last snapshot. Each interaction updates a
 * field and calls render again, which clears and rebuilds the whole body. The companion functions
 * hold the click, menu, picker and refresh handling as static entry points that receive the screen
 * and event data as arguments. shareText recomputes the same summary as plain text.
 */
package com.tordavo.calltracker.ui

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.GestureDetector
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tordavo.calltracker.R
import com.tordavo.calltracker.data.Snapshot
import com.tordavo.calltracker.model.CallRecord
import com.tordavo.calltracker.model.CallStats
import com.tordavo.calltracker.model.ClientTotal
import com.tordavo.calltracker.model.Durations
import com.tordavo.calltracker.model.Period
import com.tordavo.calltracker.model.Ranges
import com.tordavo.calltracker.model.Summary
import com.tordavo.calltracker.model.TimeRange
import com.google.android.material.datepicker.MaterialDatePicker
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * The screen's view is a SwipeRefreshLayout wrapping a NestedScrollView wrapping body; header is a
 * separate strip.
 */
class AnalyticsScreen(private val ctx: MainActivity) : Screen(ctx) {

    private val body = Ui.vbox(ctx)
    override val view: View = SwipeRefreshLayout(ctx)
    private val scroll = NestedScrollView(ctx)
    /**
     * Twelve-hour pattern, so a range prints like "05-Mar 09:30 AM - 05-Mar 11:59 PM".
     */
    private val fmt = DateTimeFormatter.ofPattern("dd-MMM hh:mm a")
    /**
     * Same object as view, cast once; it must be declared after view so the initializer sees it
     * set.
     */
    private val refresh = view as SwipeRefreshLayout

    /**
     * Stays empty until the first render fills in the range.
     */
    private val rangeText = Ui.t(ctx, "", 13.5f, color = R.color.strip_text, weight = 600)
    private val periodText = Ui.t(ctx, "Today", 13f, color = R.color.strip_text, weight = 700)

    private var period = Period.TODAY
    /**
     * Only consulted while period is CUSTOM; it keeps the last picked range even after switching
     * away.
     */
    private var custom: TimeRange? = null
    private var tab = 0 // 0 = Summary, 1 = Analysis
    private var topByDuration = false
    private var graphOpen = true
    private var graphPage = 0 // 0 = phone calls, 1 = duration
    /**
     * Last snapshot rendered; while null, state changes are stored but nothing is redrawn.
     */
    private var snap: Snapshot? = null

    /**
     * Range text takes all spare width (weight 1), and the dropdown pill keeps a fixed 106×50 dp
     * size beside it.
     */
    override val header: View = Ui.hbox(ctx).apply {
        setBackgroundColor(Ui.color(ctx, R.color.strip_bg))
        setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 7), Ui.dp(ctx, 16), Ui.dp(ctx, 7))
        addView(rangeText, Ui.lp(ctx, 0, Ui.WRAP, 1f, right = 12))
        addView(Ui.hbox(ctx).apply {
            gravity = Gravity.CENTER
            background = Ui.round(ctx, R.color.dropdown_bg, 10f)
            setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 10), 0)
            addView(periodText)
            addView(Ui.icon(ctx, R.drawable.ic_chev_down, Ui.color(ctx, R.color.strip_text), 22).apply {
                (layoutParams as LinearLayout.LayoutParams).marginStart = Ui.dp(ctx, 6)
            })
            isClickable = true; isFocusable = true
            // The router receives action code 1 and the pill itself.
            setOnClickListener(ClickRouter(this@AnalyticsScreen, 1, this))
        }, LinearLayout.LayoutParams(Ui.dp(ctx, 106), Ui.dp(ctx, 50)))
    }

    init {
        scroll.addView(body)
        // Lets a short body still stretch to the full height so pull-to-refresh works on an empty
        // page.
        scroll.isFillViewport = true
        refresh.addView(scroll)
        refresh.setColorSchemeColors(Ui.color(ctx, R.color.brand_blue))
        refresh.setProgressBackgroundColorSchemeColor(Ui.color(ctx, R.color.card_bg))
        refresh.setOnRefreshListener(ScreenActionListener(ctx, this, 0))
    }

    fun getScroll(): NestedScrollView = scroll
    fun getPeriod(): Period = period

    fun setPeriod(p: Period) {
        period = p
        // Redraws only if a snapshot has arrived; otherwise the new period shows on the first
        // render.
        snap?.let { render(it) }
    }

    // ---- resolve the active date range ----
    fun range(): TimeRange {
        // Falls back to Ranges.of when CUSTOM was set without a picked range. Relative periods are
        // recomputed from the clock on every call, so they move forward between renders.
        if (period == Period.CUSTOM && custom != null) return custom!!
        return Ranges.of(period, System.currentTimeMillis())
    }

    override fun render(s: Snapshot) {
        snap = s
        val rng = range()
        val zone = ZoneId.systemDefault()
        // One minute is subtracted from the end so the label shows the last minute inside the
        // range: an end of 00:00 on 6 Mar prints as "05-Mar 11:59 PM".
        rangeText.text = "${Instant.ofEpochMilli(rng.startMillis).atZone(zone).format(fmt)} - " +
            Instant.ofEpochMilli(rng.endMillis - 60_000).atZone(zone).format(fmt)
        periodText.text = if (period == Period.CUSTOM) "Custom" else period.label

        val calls = act.visibleCalls(s)
        // The summary is filtered by both the range and the snapshot's rules, and it feeds
        // whichever tab is active.
        val summary = CallStats.summarize(calls, rng, s.rules)

        // The body is thrown away and rebuilt each time, so no state may be kept in these views;
        // it must sit in the fields.
        body.removeAllViews()
        body.setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 14), Ui.dp(ctx, 18), Ui.dp(ctx, 24))
        body.addView(graphCard(calls, s, rng))
        body.addView(tabs(), Ui.lp(ctx, top = 16, bottom = 0))
        // Any tab value other than 0 shows Analysis.
        if (tab == 0) summary(summary, rng) else analysis(summary, calls, s, rng)
    }

    /**
     * The pick callback only stores the index; dotTabs triggers the redraw.
     */
    private fun tabs(): View = dotTabs(listOf("Summary", "Analysis"), tab, 14.5f, 30) { tab = it }

    // ---- centered tab set with a dot under each label; inactive dots are hidden at larger text sizes ----
    private fun dotTabs(labels: List<String>, active: Int, sp: Float, gapDp: Int, pick: (Int) -> Unit): View =
        Ui.hbox(ctx).apply {
            gravity = Gravity.CENTER
            labels.forEachIndexed { i, label ->
                val cell = Ui.vbox(ctx).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    // Half the gap goes on each side, so a gap of 30 puts 15 dp around each label
                    // and 30 dp between neighbours.
                    setPadding(Ui.dp(ctx, gapDp / 2), Ui.dp(ctx, 4), Ui.dp(ctx, gapDp / 2), Ui.dp(ctx, 2))
                    addView(Ui.t(ctx, label, sp,
                        if (i == active) R.color.text_primary else R.color.text_secondary,
                        if (i == active) 700 else 500),
                        LinearLayout.LayoutParams(Ui.WRAP, Ui.WRAP))
                    addView(View(ctx).apply {
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(Ui.color(ctx, if (i == active) R.color.text_primary else R.color.grid))
                        }
                        // INVISIBLE keeps the dot's space, so labels stay aligned. At 14.5 sp only
                        // the active dot shows; at 13 sp inactive dots show in grid colour.
                        visibility = if (i == active || sp < 14f) View.VISIBLE else View.INVISIBLE
                    }, LinearLayout.LayoutParams(Ui.dp(ctx, 6), Ui.dp(ctx, 6)).apply { topMargin = Ui.dp(ctx, 6) })
                    isClickable = true
                    // Tapping the already active cell does nothing; otherwise the caller's field
                    // is set first, then the whole screen is redrawn.
                    setOnClickListener { if (active != i) { pick(i); snap?.let { render(it) } } }
                }
                addView(cell, LinearLayout.LayoutParams(Ui.WRAP, Ui.WRAP))
            }
        }

    // ---- Summary tab ----
    private fun summary(s: Summary, rng: TimeRange) {
        val periodLabel = if (period == Period.CUSTOM) "Custom" else period.label
        // Group null opens all calls in range; the numbers pick a call group, and the current
        // period label is passed along.
        val openCalls = { group: Int? -> act.openCalls(group, rng, periodLabel) }
        // Twelve cards. The ones given a null action are not clickable, and the Longest and
        // Highest cards get an action only when their data exists.
        val cards = listOf<View>(
            statCard(R.drawable.ic_card_total, "Total Calls", s.total.toString(), Durations.short(s.totalDurationSec)) { openCalls(null) },
            statCard(R.drawable.ic_card_incoming, "Incoming Calls", s.incoming.toString(), Durations.short(s.incomingDurationSec)) { openCalls(1) },
            statCard(R.drawable.ic_card_outgoing, "Outgoing Calls", s.outgoing.toString(), Durations.short(s.outgoingDurationSec)) { openCalls(2) },
            statCard(R.drawable.ic_card_missed, "Missed Calls", s.missed.toString(), null) { openCalls(3) },
            statCard(R.drawable.ic_card_rejected, "Rejected Calls", s.rejected.toString(), null) { openCalls(5) },
            statCard(R.drawable.ic_card_never, "Never Attended Calls", s.neverAttended.toString(), null) { act.openContacts(1) },
            statCard(R.drawable.ic_card_notpicked, "Not Pickup by Client", s.notPickedByClient.toString(), null) { openCalls(2) },
            statCard(R.drawable.ic_card_unique, "Unique Calls", s.uniqueClients.toString(), null, null),
            statCard(R.drawable.ic_card_connected, "Connected Calls", s.connectedCalls.toString(), null, null),
            statCard(R.drawable.ic_card_avg, "Average Call Duration", Durations.short(s.avgDurationSec), null, null),
            statCard(R.drawable.ic_card_longest, "Longest Call", s.longest?.let { Durations.short(it.durationSec) } ?: "0s", null,
                s.longest?.let { { act.startActivity(ClientActivity.intent(ctx, it.number)) } }),
            statCard(R.drawable.ic_card_top, "Highest Caller",
                s.topByCount.firstOrNull()?.let { "${it.displayName} · ${it.calls}" } ?: "—", null,
                s.topByCount.firstOrNull()?.let { { act.startActivity(ClientActivity.intent(ctx, it.number)) } })
        )
        // lay out two per row
        cards.chunked(2).forEach { row ->
            body.addView(Ui.hbox(ctx).apply {
                // Cards in a row stay top-aligned so a two-line title does not shift its
                // neighbour.
                gravity = Gravity.TOP
                // Each card gets zero width and weight 1, with 9 dp on the inner side, giving
                // equal halves 18 dp apart. A lone last card would fill the row.
                row.forEachIndexed { i, v -> addView(v, Ui.lp(ctx, 0, Ui.MATCH, 1f, left = if (i == 1) 9 else 0, right = if (i == 0) 9 else 0)) }
            }, Ui.lp(ctx, top = 18))
        }
    }

    // Graph card. Swipe or tap Phone Call / Duration to flip between the two pages;
    // the chevron collapses the card.
    private fun graphCard(calls: List<CallRecord>, s: Snapshot, rng: TimeRange): View = Ui.vbox(ctx).apply {
        // Title row with the collapse chevron is always built; the legend, chart and page tabs
        // follow only when open.
        background = Ui.panel(ctx, 12f)
        setPadding(Ui.dp(ctx, 15), Ui.dp(ctx, 12), Ui.dp(ctx, 13), Ui.dp(ctx, 12))

        addView(Ui.hbox(ctx).apply {
            addView(Ui.t(ctx, "Graph View", 15f, weight = 600),
                Ui.lp(ctx, 0, Ui.WRAP, 1f))
            addView(FrameLayout(ctx).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Ui.color(ctx, R.color.chev_bg))
                }
                addView(ImageView(ctx).apply {
                    setImageResource(if (graphOpen) R.drawable.ic_chev_up else R.drawable.ic_chev_down)
                    imageTintList = ColorStateList.valueOf(Ui.color(ctx, R.color.chev_fg))
                }, FrameLayout.LayoutParams(Ui.dp(ctx, 22), Ui.dp(ctx, 22), Gravity.CENTER))
                isClickable = true; isFocusable = true
                contentDescription = if (graphOpen) "Hide graph" else "Show graph"
                // The chevron routes through action code 0, which flips graphOpen and redraws.
                setOnClickListener(SimpleClickRouter(0, this@AnalyticsScreen))
            }, LinearLayout.LayoutParams(Ui.dp(ctx, 30), Ui.dp(ctx, 30)))
        })

        // When collapsed, the card ends after the title row.
        if (!graphOpen) return@apply

        // One colour per call type, shared by the legend and the chart series.
        val series = listOf(R.color.c_incoming, R.color.c_outgoing,
            R.color.c_missed, R.color.c_rejected).map { Ui.color(ctx, it) }

        // Legend is right-aligned; the first dot has no leading margin so the group starts flush.
        addView(Ui.hbox(ctx).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            listOf("Incoming", "Outgoing", "Missed", "Rejected").forEachIndexed { i, name ->
                addView(View(ctx).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(series[i]) }
                }, LinearLayout.LayoutParams(Ui.dp(ctx, 10), Ui.dp(ctx, 10))
                    .apply { marginStart = Ui.dp(ctx, if (i == 0) 0 else 10); marginEnd = Ui.dp(ctx, 5) })
                addView(Ui.t(ctx, name, 10.5f, color = R.color.text_primary, weight = 500))
            }
        }, Ui.lp(ctx, top = 16, bottom = 12))

        // Buckets are computed with the same range and rules as the summary, so chart totals line
        // up with the cards.
        val buckets = CallStats.typeBuckets(calls, rng, s.rules)
        val chart = GraphChart(ctx).apply {
            setColors(series)
            // Page 0 plots call counts per bucket, in series order incoming, outgoing, missed,
            // rejected.
            if (graphPage == 0) {
                setUnit("")
                setSlots(buckets.map { b -> Pair(b.label,
                    listOf(b.incoming.toFloat(), b.outgoing.toFloat(), b.missed.toFloat(), b.rejected.toFloat())) })
            } else {
                // The duration page plots minutes, e.g. 150 s incoming becomes 2.5 m. The missed
                // and rejected series are fixed at zero here.
                setUnit("m")
                setSlots(buckets.map { b -> Pair(b.label,
                    listOf(b.incomingSec / 60f, b.outgoingSec / 60f, 0f, 0f)) })
            }
        }
        val detector = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event keeps the touch stream coming so a later fling can be
            // detected.
            override fun onDown(e: MotionEvent) = true
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                // Mostly vertical flings are declined so the page can still scroll.
                if (abs(vx) < abs(vy)) return false
                // Swiping left (negative velocity) goes to the duration page and swiping right
                // goes back to counts.
                val page = if (vx < 0) 1 else 0
                // Redraws only when the page actually changes.
                if (page != graphPage) { graphPage = page; snap?.let { render(it) } }
                return true
            }
        })
        chart.setOnTouchListener { v, ev ->
            if (ev.action == MotionEvent.ACTION_DOWN) v.parent.requestDisallowInterceptTouchEvent(false)
            detector.onTouchEvent(ev)
        }
        addView(chart, LinearLayout.LayoutParams(Ui.MATCH, Ui.dp(ctx, 222)))
        // Tapping a label sets graphPage and redraws, like a horizontal fling does.
        addView(dotTabs(listOf("Phone Call", "Duration"), graphPage, 13f, 18) { graphPage = it },
            Ui.lp(ctx, top = 10))
    }

    private fun pickPeriod(anchor: View) {
        val pop = PopupMenu(ctx, anchor)
        val opts = listOf(Period.TODAY, Period.YESTERDAY, Period.WEEK, Period.MONTH, Period.CUSTOM)
        // Item ids equal the index into opts; the menu handler looks items up with
        // opts[item.itemId], so the two must keep the same order.
        opts.forEachIndexed { i, p -> pop.menu.add(0, i, i, if (p == Period.CUSTOM) "Custom range" else p.label) }
        pop.setOnMenuItemClickListener(PopupMenuItemListener(opts, 0, this))
        pop.show()
    }

    private fun pickCustom() {
        val picker = MaterialDatePicker.Builder.dateRangePicker()
            .setTitleText("Choose dates")
            .build()
        picker.addOnPositiveButtonClickListener(ScreenActionDispatcher(0) { sel ->
            val z = ZoneOffset.UTC
            val start = Instant.ofEpochMilli(sel.first).atZone(z).toLocalDate()
            val end = Instant.ofEpochMilli(sel.second).atZone(z).toLocalDate()
            custom = Ranges.days(start, end)
            // Period becomes CUSTOM only on the positive button; dismissing the picker leaves the
            // previous period in place.
            period = Period.CUSTOM
            snap?.let { render(it) }
        })
        picker.show(act.supportFragmentManager, "range")
    }

    // One stat card: icon and title, then the value. With `sub`, the value and `sub`
    // are shown as a phone row and a timer row.
    private fun statCard(iconRes: Int, title: String, value: String, sub: String?, onClick: (() -> Unit)?): View = Ui.vbox(ctx).apply {
        background = Ui.panel(ctx, 12f)
        setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 15), Ui.dp(ctx, 8), Ui.dp(ctx, 15))
        addView(Ui.hbox(ctx).apply {
            addView(android.widget.ImageView(ctx).apply { setImageResource(iconRes) },
                LinearLayout.LayoutParams(Ui.dp(ctx, 32), Ui.dp(ctx, 32)))
            addView(Ui.t(ctx, title, 11.5f, weight = 500, maxLines = 2), Ui.lp(ctx, 0, Ui.WRAP, 1f, left = 8))
        })
        // A sub line switches the card to two icon rows (count, then duration); otherwise one bold
        // value sits lower to fill the same height.
        if (sub != null) {
            addView(statRow(R.drawable.ic_phone_fill, value), Ui.lp(ctx, top = 16))
            addView(statRow(R.drawable.ic_timer, sub), Ui.lp(ctx, top = 10))
        } else {
            addView(Ui.t(ctx, value, 14f, weight = 700, maxLines = 1),
                Ui.lp(ctx, top = 30))
        }
        // Cards without an action get no click handling, so they show no touch feedback.
        if (onClick != null) {
            isClickable = true; isFocusable = true
            setOnClickListener(ScreenClickRouter(onClick, 0))
        }
    }

    private fun statRow(iconRes: Int, text: String): View = Ui.hbox(ctx).apply {
        addView(Ui.icon(ctx, iconRes, Ui.color(ctx, R.color.text_primary), 16))
        addView(Ui.t(ctx, text, 14f, weight = 700, maxLines = 1),
            Ui.lp(ctx, Ui.WRAP, Ui.WRAP, left = 9))
    }

    // ---- Analysis tab : top callers / longest / hourly ----
    private fun analysis(s: Summary, calls: List<CallRecord>, snap: Snapshot, rng: TimeRange) {
        // ---- Top Callers ----
        body.addView(Ui.hbox(ctx).apply {
            layoutParams = Ui.lp(ctx, top = 18, bottom = 10)
            addView(Ui.t(ctx, "Top Callers", 15.5f, weight = 600), Ui.lp(ctx, 0, Ui.WRAP, 1f))
            addView(Ui.hbox(ctx).apply {
                background = Ui.round(ctx, R.color.card_bg, 10f, R.color.card_stroke)
                setPadding(Ui.dp(ctx, 3), Ui.dp(ctx, 3), Ui.dp(ctx, 3), Ui.dp(ctx, 3))
                // Two-segment toggle; the segment matching topByDuration is bold and gets the
                // highlighted background.
                listOf("Calls" to false, "Duration" to true).forEach { (name, isDuration) ->
                    addView(Ui.t(ctx, name, 12.5f,
                        if (topByDuration == isDuration) R.color.text_primary else R.color.text_secondary,
                        if (topByDuration == isDuration) 700 else 500).apply {
                        setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 5), Ui.dp(ctx, 12), Ui.dp(ctx, 5))
                        if (topByDuration == isDuration) background = Ui.round(ctx, R.color.chev_bg, 8f)
                        setOnClickListener {
                            topByDuration = isDuration
                            // Qualified because the snap parameter shadows the field; render
                            // stores the field, so both refer to the same snapshot here.
                            this@AnalyticsScreen.snap?.let { render(it) }
                        }
                    })
                }
            })
        })

        // Both rankings come precomputed in the summary; the toggle only chooses which one to
        // list.
        val ranked = if (topByDuration) s.topByDuration else s.topByCount
        body.addView(Ui.vbox(ctx).apply {
            background = Ui.panel(ctx, 12f)
            setPadding(0, Ui.dp(ctx, 4), 0, Ui.dp(ctx, 4))
            if (ranked.isEmpty()) addView(Ui.empty(ctx, "No calls in this period yet"))
            // Ranks are shown from 1.
            ranked.forEachIndexed { i, c -> addView(topRow(i + 1, c, snap)) }
        })

        // ---- Longest Calls list (connected calls only, top 5) ----
        body.addView(Ui.t(ctx, "Longest Calls", 15.5f, weight = 600), Ui.lp(ctx, top = 20, bottom = 10))
        // Connected calls in range that pass the rules, longest first. sortedByDescending is
        // stable, so equal durations keep their input order.
        val longest = calls.filter { rng.contains(it.timestamp) && it.connected && snap.rules.accepts(it) }
            .sortedByDescending { it.durationSec }.take(5)
        body.addView(Ui.vbox(ctx).apply {
            background = Ui.panel(ctx, 12f)
            setPadding(0, Ui.dp(ctx, 4), 0, Ui.dp(ctx, 4))
            if (longest.isEmpty()) addView(Ui.empty(ctx, "No connected calls in this period"))
            for (c in longest) addView(Ui.hbox(ctx).apply {
                setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 9), Ui.dp(ctx, 14), Ui.dp(ctx, 9))
                addView(Ui.icon(ctx, Ui.typeIcon(c.type), Ui.typeColor(ctx, c.type), 20))
                addView(Ui.vbox(ctx).apply {
                    addView(Ui.t(ctx, c.displayName, 14f, weight = 600, maxLines = 1))
                    addView(Ui.t(ctx, Ui.whenText(c.timestamp), 12f, R.color.text_secondary, weight = 500))
                }, Ui.lp(ctx, 0, Ui.WRAP, 1f, left = 12))
                addView(Ui.t(ctx, Durations.short(c.durationSec), 14f, weight = 700))
                isClickable = true
                // Tapping a row routes action code 0 with the call record, which opens that
                // number's client page.
                setOnClickListener(ClickRouter(this@AnalyticsScreen, 0, c))
            })
        })

        // ---- Hourly ----
        body.addView(Ui.t(ctx, "Hourly Breakdown", 15.5f, weight = 600), Ui.lp(ctx, top = 20, bottom = 10))
        val hourly = CallStats.hourly(calls, rng, snap.rules)
        // Always covers 8 to 21, widened to any earlier or later hour with calls.
        val firstHour = hourly.indexOfFirst { it > 0 }.let { if (it < 0) 8 else it.coerceAtMost(8) }
        val lastHour = hourly.indexOfLast { it > 0 }.let { if (it < 0) 21 else it.coerceAtLeast(21) }
        val chart = BarChart(ctx).apply {
            setBars((firstHour..lastHour).map { h ->
                val label = when {
                    // Hour indices map to short labels: 0 → "12a", 9 → "9a", 12 → "12p", 15 →
                    // "3p".
                    h == 0 -> "12a"; h < 12 -> "${h}a"; h == 12 -> "12p"; else -> "${h - 12}p"
                }
                Pair(label, hourly[h])
            })
            setBarColor(Ui.color(ctx, R.color.c_outgoing))
        }
        body.addView(FrameLayout(ctx).apply {
            background = Ui.panel(ctx, 12f)
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 8))
            addView(chart, FrameLayout.LayoutParams(Ui.MATCH, Ui.dp(ctx, 150)))
        })
        // busiest hour note
        val busiest = hourly.indices.maxByOrNull { hourly[it] }
        // Skipped when every hour is zero, so an empty period shows no note.
        if (busiest != null && hourly[busiest] > 0) {
            // Converts to a 12-hour label: 0 → "12 AM", 13 → "1 PM".
            val label = "${if (busiest % 12 == 0) 12 else busiest % 12} ${if (busiest < 12) "AM" else "PM"}"
            body.addView(Ui.t(ctx, "Busiest hour: $label · ${hourly[busiest]} calls", 12.5f, R.color.text_secondary, 500),
                Ui.lp(ctx, left = 2, top = 8))
        }
    }

    private fun topRow(index: Int, c: ClientTotal, snap: Snapshot): View = Ui.hbox(ctx).apply {
        setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 14), Ui.dp(ctx, 8))
        addView(Ui.t(ctx, "$index", 13f, R.color.text_secondary, 700).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(Ui.dp(ctx, 22), Ui.WRAP))
        addView(Ui.avatar(ctx, c.displayName, 36))
        addView(Ui.vbox(ctx).apply {
            addView(Ui.t(ctx, c.displayName, 14f, weight = 600, maxLines = 1))
            // Leads are keyed by the client's norm value, not the raw number.
            val lead = snap.leads[c.norm]
            // listOfNotNull drops a missing tag, so the line is either "tag · N calls · duration"
            // or just "N calls · duration".
            addView(Ui.t(ctx, listOfNotNull(lead?.tag, "${c.calls} calls · ${Durations.short(c.durationSec)}").joinToString(" · "),
                12f, R.color.text_secondary, 500, maxLines = 1))
        }, Ui.lp(ctx, 0, Ui.WRAP, 1f, left = 10))
        // The right-hand figure follows the Calls/Duration toggle.
        addView(Ui.t(ctx, if (topByDuration) Durations.short(c.durationSec) else c.calls.toString(), 15f, R.color.c_outgoing, 700))
        isClickable = true
        setOnClickListener(ClickRouter(this@AnalyticsScreen, 2, c))
    }

    // ---- share text ----
    fun shareText(s: Snapshot): String {
        // Range and summary are recomputed from the current period and the given snapshot rather
        // than reused from the last render.
        val rng = range()
        val sum = CallStats.summarize(act.visibleCalls(s), rng, s.rules)
        val zone = ZoneId.systemDefault()
        return buildString {
            append("📊 CallSync report – ${if (period == Period.CUSTOM) "Custom" else period.label}\n")
            // Same one-minute end adjustment as the header strip.
            append("${Instant.ofEpochMilli(rng.startMillis).atZone(zone).format(fmt)} - ${Instant.ofEpochMilli(rng.endMillis - 60_000).atZone(zone).format(fmt)}\n\n")
            append("Total calls: ${sum.total} (${Durations.short(sum.totalDurationSec)})\n")
            append("Incoming: ${sum.incoming} (${Durations.short(sum.incomingDurationSec)})\n")
            append("Outgoing: ${sum.outgoing} (${Durations.short(sum.outgoingDurationSec)})\n")
            append("Missed: ${sum.missed}\nRejected: ${sum.rejected}\n")
            append("Never attended: ${sum.neverAttended}\nNot picked by client: ${sum.notPickedByClient}\n")
            append("Unique clients: ${sum.uniqueClients}\nConnected: ${sum.connectedCalls}\n")
            append("Average call: ${Durations.short(sum.avgDurationSec)}")
            // The edit notice checks every visible call in the snapshot, not only those inside the
            // range.
            if (act.visibleCalls(s).any { it.edited }) append("\n\n⚠ Includes calls edited in the app")
        }
    }

    companion object {
        /**
         * Opens the client page for the tapped call's number.
         */
        @JvmStatic fun onCallRecordClick(screen: AnalyticsScreen, c: CallRecord, v: View) =
            screen.act.startActivity(ClientActivity.intent(screen.ctx, c.number))

        @JvmStatic fun onHeaderClick(screen: AnalyticsScreen, anchor: LinearLayout, v: View) = screen.pickPeriod(anchor)

        @JvmStatic fun onTopRowClick(screen: AnalyticsScreen, c: ClientTotal, v: View) =
            screen.act.startActivity(ClientActivity.intent(screen.ctx, c.number))

        /**
         * Flips the collapse state; the redraw swaps the chevron and shows or drops the chart.
         */
        @JvmStatic fun onGraphToggleClick(screen: AnalyticsScreen, v: View): Unit = with(screen) {
            graphOpen = !graphOpen; snap?.let { render(it) }
        }

        @JvmStatic fun onStatCardClick(onClick: () -> Unit, v: View) = onClick()

        @JvmStatic fun onCustomRangePicked(handler: (androidx.core.util.Pair<Long, Long>) -> Unit, sel: androidx.core.util.Pair<Long, Long>) =
            handler(sel)

        /**
         * Asks the activity for a forced reload and stops the spinner in the completion callback.
         */
        @JvmStatic fun onRefreshRequested(ctx: MainActivity, screen: AnalyticsScreen) =
            ctx.reload(true) { screen.refresh.isRefreshing = false }

        @JvmStatic fun onPeriodMenuItemClick(opts: List<Period>, screen: AnalyticsScreen, item: MenuItem): Boolean = with(screen) {
            val p = opts[item.itemId]
            // Choosing Custom only opens the picker; period changes once a range is confirmed. Any
            // other choice applies and redraws at once.
            if (p == Period.CUSTOM) pickCustom() else { period = p; snap?.let { s -> render(s) } }
            // Always reports the menu click as handled.
            true
        }
    }
}
