/*
 * Shows the calls that the local database marks as hidden and lets the user unhide them one at a
 * time or all at once. onCreate wraps one vertical container in a scroll view, then load fetches
 * the hidden calls through Repo.async and passes the list to render, which rebuilds the
 * container's contents. The companion handlers set hidden to false through Repo.write and pass
 * activity::load as the follow-up, so the screen is queried and drawn again after each change.
 */
package com.tordavo.calltracker.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import com.tordavo.calltracker.R
import com.tordavo.calltracker.data.Db
import com.tordavo.calltracker.data.Repo
import com.tordavo.calltracker.model.CallRecord
import com.tordavo.calltracker.model.CallType
import com.tordavo.calltracker.model.Durations
import com.google.android.material.button.MaterialButton

/**
 * Calls hidden from the app UI. This affects only this app's local database.
 */
class HiddenCallsActivity : BaseActivity() {
    /**
     * One container is created lazily on first use and reused by every render, so the scroll view
     * built in onCreate keeps its only child.
     */
    private val body: LinearLayout by lazy { Ui.vbox(this, 12) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container is attached before load runs, so render only has to fill it.
        setScreen("Hidden calls", NestedScrollView(this, null).apply { addView(body) })
        load()
    }

    fun load() {
        // The companion handlers also pass this method as their callback, so every unhide ends
        // with a fresh query and redraw.
        Repo.async({ Db.get(this).hiddenCalls() }) { render(it) }
    }

    private fun render(calls: List<CallRecord>) {
        // Clearing first stops repeated renders from stacking copies of the rows.
        body.removeAllViews()
        body.addView(Ui.text(
            this,
            "These calls are hidden only inside this app. They are still in the phone's call log.",
            13f,
            R.color.text_secondary
        ).apply {
            layoutParams = Ui.lp(this@HiddenCallsActivity, left = 4, bottom = 10)
        })
        // The bulk button appears only when there is something to unhide, and its label carries
        // the count; for example, three hidden calls give "Unhide all (3)".
        if (calls.isNotEmpty()) {
            // Third argument is the button's style attribute
            body.addView(MaterialButton(this, null, 2130903728).apply {
                text = "Unhide all (${calls.size})"
                setOnClickListener(DetailClickListener(this, calls, this@HiddenCallsActivity, 4))
            })
        }

        val card = Ui.vbox(this)
        // An empty list still shows the card, holding one placeholder row.
        if (calls.isEmpty()) {
            card.addView(Ui.empty(this, "No hidden calls"))
        }
        calls.forEachIndexed { index, call ->
            if (index > 0) {
                card.addView(
                    View(this).apply { setBackgroundColor(Ui.color(context, R.color.divider)) },
                    LinearLayout.LayoutParams(Ui.MATCH, 1)
                )
            }
            card.addView(Ui.hbox(this).apply {
                setPadding(
                    Ui.dp(context, 12),
                    Ui.dp(context, 8),
                    Ui.dp(context, 4),
                    Ui.dp(context, 8)
                )
                addView(Ui.icon(
                    this@HiddenCallsActivity,
                    Ui.typeIcon(call.type),
                    Ui.typeColor(this@HiddenCallsActivity, call.type),
                    20
                ))
                addView(Ui.vbox(this@HiddenCallsActivity).apply {
                    // A zero width with weight 1 gives the text column the leftover space, which
                    // keeps the Unhide button at the end of the row.
                    layoutParams = Ui.lp(this@HiddenCallsActivity, w = 0, h = Ui.WRAP, weight = 1f, left = 12)
                    addView(Ui.text(this@HiddenCallsActivity, call.displayName, 15f, bold = true, maxLines = 1))
                    addView(Ui.text(
                        this@HiddenCallsActivity,
                        "${CallType.label(call.type)} · ${Ui.whenText(call.timestamp)} · ${Durations.short(call.durationSec)}",
                        12.5f,
                        R.color.text_secondary
                    ))
                })
                // Third argument is the button's style attribute
                addView(MaterialButton(this@HiddenCallsActivity, null, 2130903152).apply {
                    text = "Unhide"
                    setOnClickListener(DetailClickListener(this, call, this@HiddenCallsActivity))
                })
            })
        }
        body.addView(Ui.card(this, 0, card).apply {
            layoutParams = Ui.lp(this@HiddenCallsActivity, top = 10)
        })
    }

    companion object {
        /**
         * Sends every id in the list in a single write, then reloads.
         */
        @JvmStatic fun onUnhideAllClick(btn: MaterialButton, calls: List<CallRecord>, activity: HiddenCallsActivity, v: View) {
            Repo.write(btn.context, { it.setHidden(calls.map(CallRecord::id), false) }, activity::load)
        }

        /**
         * Wraps the single id in a one-item list, so it takes the same write path as the bulk
         * handler.
         */
        @JvmStatic fun onUnhideClick(btn: MaterialButton, call: CallRecord, activity: HiddenCallsActivity, v: View) {
            Repo.write(btn.context, { it.setHidden(listOf(call.id), false) }, activity::load)
        }
    }
}
