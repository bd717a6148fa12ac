/*
 * Shows a searchable list of calls and opens the tapped call in CallEditActivity by its id. A
 * snapshot is requested on every resume and stored in snap. Each change to the search text is
 * stored in query. Both paths end in apply(), which filters the snapshot's calls by the current
 * query and hands the result to the adapter. Filtering can only run once a snapshot has arrived.
 */
package com.tordavo.calltracker.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tordavo.calltracker.AppResources
import com.tordavo.calltracker.data.Repo
import com.tordavo.calltracker.data.Snapshot
import com.tordavo.calltracker.model.CallStats
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Lists calls to pick for Sync Format, filtered by a search query.
 * Tapping a call opens it in CallEditActivity.
 */
class PickCallActivity : BaseActivity() {

    /**
     * Stays null until the first Repo.snapshot callback, and apply() returns early while it is
     * null.
     */
    private var snap: Snapshot? = null
    private lateinit var adapter: CallAdapter
    /**
     * Kept apart from the search field, so a snapshot that arrives after typing is still filtered
     * by the text already entered.
     */
    private var query = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.vbox(this).apply { isFocusableInTouchMode = true }

        val search = TextInputEditText(this, null).apply { isSingleLine = true }
        root.addView(
            TextInputLayout(this, null).apply {
                hint = "Search name or number"
                setStartIconDrawable(AppResources.drawable.ic_search)
                addView(search)
            },
            Ui.lp(this, left = 12, top = 8, right = 12)
        )

        root.addView(
            Ui.text(
                this,
                "Tap a call to Sync Format it. ✎ marks calls already in Sync Format. The phone's call log is never changed.",
                12.5f, AppResources.color.text_secondary
            ),
            Ui.lp(this, left = 16, top = 4, right = 16, bottom = 4)
        )

        // The first callback opens the editor for the tapped call, and the second callback does
        // nothing.
        adapter = CallAdapter({ c ->
            startActivity(CallEditActivity.intent(this, c.id))
        }, { _, _ -> })
        adapter.compact = true
        adapter.editMode = false

        root.addView(
            RecyclerView(this, null).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = this@PickCallActivity.adapter
            },
            LinearLayout.LayoutParams(Ui.MATCH, 0, 1f)
        )

        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable becomes the empty query.
                query = s?.toString() ?: ""
                apply()
            }
        })

        setScreen("Sync Format", root)
    }

    private fun apply() {
        val s = snap ?: return
        // Always filters the snapshot's full call list, so removing characters widens the results
        // again.
        adapter.submit(CallStats.filter(s.calls, CallStats.Filter(query = query)), s)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the editor loads a new snapshot and re-applies
        // the current query.
        Repo.snapshot(this) {
            snap = it
            apply()
        }
    }
}
