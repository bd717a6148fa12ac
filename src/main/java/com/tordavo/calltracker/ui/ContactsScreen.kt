/*
 * Shows two contact lists in one destination, with a tab row above a frame that holds only the
 * list for the current page. select rebuilds the tab row, swaps the chosen list's view into the
 * frame and re-renders it from the cached snapshot. render stores each snapshot and passes it to
 * both lists, so a page that is not showing is still current when chosen.
 */
package com.tordavo.calltracker.ui

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.tordavo.calltracker.R
import com.tordavo.calltracker.data.Snapshot

/** Combined Contacts destination: page 0 = Leads & Follow-ups, page 1 = Call Back. */
class ContactsScreen(act: MainActivity) : Screen(act) {
    /**
     * 0 shows leads; any other value shows missed.
     */
    private var page = 0
    /**
     * Null until the first render, so select shows a page without rendering it until data has
     * arrived.
     */
    private var snap: Snapshot? = null
    val leads = LeadsScreen(act)
    val missed = MissedScreen(act)

    private val tabsRow = Ui.hbox(act)
    private val frame = FrameLayout(act)
    override val view: View = Ui.vbox(act).apply {
        addView(tabsRow, Ui.lp(act, left = 12, top = 6, right = 12, bottom = 2))
        addView(frame, LinearLayout.LayoutParams(Ui.MATCH, 0, 1f))
    }

    /**
     * Properties initialise in declaration order, so leads, missed, tabsRow and frame are already
     * built when select runs here.
     */
    init {
        select(0)
    }

    override fun render(s: Snapshot) {
        snap = s
        leads.render(s)
        missed.render(s)
    }

    fun select(i: Int) {
        page = i
        // Both tabs are rebuilt on every selection so the bold weight, colour and dot always match
        // page.
        tabsRow.removeAllViews()
        listOf("Leads & Follow-ups", "Call Back").forEachIndexed { idx, name ->
            tabsRow.addView(Ui.vbox(act).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 4))
                addView(Ui.t(act, name, 15f, if (idx == page) R.color.text_primary else R.color.text_secondary, if (idx == page) 700 else 500))
                addView(View(act).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Ui.color(act, R.color.text_primary)) }
                    // INVISIBLE rather than GONE keeps the dot's space, so both tabs stay the same
                    // height.
                    visibility = if (idx == page) View.VISIBLE else View.INVISIBLE
                }, LinearLayout.LayoutParams(Ui.dp(act, 6), Ui.dp(act, 6)).apply { topMargin = Ui.dp(act, 5) })
                isClickable = true
                setOnClickListener(NavItemClickListener(idx, 0, this@ContactsScreen))
            }, Ui.lp(act, 0, Ui.WRAP, 1f))
        }
        frame.removeAllViews()
        // The frame is cleared first, so it holds only one list at a time.
        val target = if (page == 0) leads.view else missed.view
        // Detach from any previous parent before re-adding
        (target.parent as? ViewGroup)?.removeView(target)
        frame.addView(target, FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH))
        snap?.let { if (page == 0) leads.render(it) else missed.render(it) }
    }

    companion object {
        /**
         * Tapping the tab that is already active does nothing, which avoids rebuilding and
         * re-rendering.
         */
        @JvmStatic fun onTabClick(screen: ContactsScreen, idx: Int, v: View) { if (screen.page != idx) screen.select(idx) }
    }
}
