/*
 * Shows and edits one of three stored string lists (tags, outcomes or excluded numbers), picked
 * once from the "kind" extra in onCreate. load reads the rows off the main thread through
 * Repo.async and hands them to render, which rebuilds the whole screen. Each add, rename or delete
 * writes through Repo.write and then calls load again, so the screen is always redrawn from
 * storage rather than patched in place. The companion's static functions take the activity and the
 * rendered rows, reduce the rows to their first elements and forward to the private editors.
 */
package com.tordavo.calltracker.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import androidx.core.widget.NestedScrollView

import com.tordavo.calltracker.R
import com.tordavo.calltracker.data.Db
import com.tordavo.calltracker.data.Repo
import com.tordavo.calltracker.model.Phone
import com.google.android.material.button.MaterialButton

// The call outcomes, lead tags and personal numbers lists.
//
// One screen, chosen by the extra's "kind". Deleting a tag that leads still
// carry leaves those leads alone; the confirmation dialog says so.
class ListEditorActivity : BaseActivity() {
    /**
     * Set in onCreate before load runs; every other method branches on it.
     */
    private lateinit var kind: String
    private val body by lazy { Ui.vbox(this, 12) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to the tag list.
        kind = intent.getStringExtra("kind") ?: TAGS
        val title = when (kind) {
            TAGS    -> "Lead tags"
            OUTCOMES -> "Call outcomes"
            else    -> "Personal numbers"
        }
        // The body sits inside a scroll view so long lists still reach the Add button at the
        // bottom.
        setScreen(title, NestedScrollView(this, null).apply { addView(body) })
        load()
    }

    private fun load() {
        Repo.async({
            val d = Db.get(this)
            // Both branches must yield name/extra pairs; ordinary lists get a null extra so render
            // can treat every kind the same way.
            if (kind == EXCLUDED) d.excluded()
            else d.list(kind).map { it to null }
        }, { render(it) })
    }

    private fun render(items: List<Pair<String, String?>>) {
        val b = body
        // render runs after every load, so the old rows are cleared first or each refresh would
        // stack a second copy.
        b.removeAllViews()
        b.addView(Ui.text(this,
            when (kind) {
                TAGS -> "Tags describe where a lead stands. Rename one and every lead " +
                        "with it is updated."
                OUTCOMES -> "Outcomes describe how a single call went."
                else -> "Calls with these numbers (family, friends, office) are left " +
                            "out of the dashboard, lists and exports."
            }, 13f, R.color.text_secondary).apply {
            layoutParams = Ui.lp(this@ListEditorActivity, left = 4, bottom = 10)
        })

        b.addView(Ui.card(this, 0, Ui.vbox(this).apply {
            if (items.isEmpty()) addView(Ui.empty(this@ListEditorActivity, "Nothing here yet"))
            // A one-pixel divider goes before every row except the first, so n rows get n−1
            // dividers.
            items.forEachIndexed { i, (name, extra) ->
                if (i > 0) addView(View(this@ListEditorActivity).apply {
                    setBackgroundColor(Ui.color(context, R.color.divider))
                }, LinearLayout.LayoutParams(Ui.MATCH, 1))

                addView(Ui.hbox(this@ListEditorActivity).apply {
                    setPadding(Ui.dp(context, 14), Ui.dp(context, 8), Ui.dp(context, 6), Ui.dp(context, 8))
                    addView(Ui.vbox(this@ListEditorActivity).apply {
                        layoutParams = Ui.lp(context, 0, Ui.WRAP, 1f)
                        // For tags the colour is part of the item; show it.
                        if (kind == TAGS) {
                            val (bg, fg) = Ui.tagColors(name)
                            addView(Ui.pill(this@ListEditorActivity, name, bg, fg).apply {
                                layoutParams = Ui.lp(context, Ui.WRAP, Ui.WRAP)
                            })
                        } else {
                            addView(Ui.text(this@ListEditorActivity,
                                if (kind == EXCLUDED) extra ?: Phone.pretty(name) else name,
                                15f))
                        }
                        // Excluded numbers show the formatted number under the name.
                        if (kind == EXCLUDED && extra != null)
                            addView(Ui.text(this@ListEditorActivity,
                                Phone.pretty(name), 12.5f, R.color.text_secondary))
                    })
                    // Excluded numbers can only be removed, so their rows get no edit icon.
                    if (kind != EXCLUDED)
                        addView(Ui.icon(this@ListEditorActivity, R.drawable.ic_edit,
                            Ui.color(this@ListEditorActivity, R.color.text_secondary),
                            36).apply { setPadding(Ui.dp(context, 8), Ui.dp(context, 8), Ui.dp(context, 8), Ui.dp(context, 8))
                                setOnClickListener(ListItemClickListener(this@ListEditorActivity, items, name, 0)) })
                    addView(Ui.icon(this@ListEditorActivity, R.drawable.ic_delete,
                        Ui.color(this@ListEditorActivity, R.color.c_missed), 36).apply {
                            setPadding(Ui.dp(context, 8), Ui.dp(context, 8), Ui.dp(context, 8), Ui.dp(context, 8))
                            setOnClickListener(ListItemClickListener(this@ListEditorActivity, items, name, 1))
                        })
                })
            }
        }))

        b.addView(MaterialButton(this, null).apply {
            text = if (kind == EXCLUDED) "Add personal number" else "Add"
            layoutParams = Ui.lp(context, top = 14)
            setOnClickListener(ClickRouter(this@ListEditorActivity, 8, items))
        })
    }

    private fun add(current: List<String>) {
        // Excluded numbers take a number plus an optional name and go through their own store
        // call, not saveList.
        if (kind == EXCLUDED) {
            prompt("Add personal number", "",
                "Phone number", number = true, second = "Name (optional)") { v, name ->
                Repo.write(this, { it.addExcluded(v, name) }, { load() })
            }
            return
        }
        prompt("Add", "", hint = if (kind == TAGS) "e.g. Revisit, Loan pending"
                                 else "e.g. Sent brochure") { v, _ ->
            Repo.write(this, { d -> d.saveList(kind, current + v) }, { load() })
        }
    }

    private fun rename(current: List<String>, old: String) {
        prompt("Rename", old, "Name") { v, _ ->
            Repo.write(this, { d ->
                d.saveList(kind, current.map { if (it == old) v else it })
                // Carry the change onto the leads that use it.
                if (kind == TAGS) d.renameTag(old, v) else d.renameOutcome(old, v)
            }, { load() })
        }
    }

    // Deleting a tag leaves the leads alone and says so.
    private fun delete(current: List<String>, name: String) {
        // Excluded entries are keyed by raw number, so the title shows the formatted form instead.
        val label = if (kind == EXCLUDED) Phone.pretty(name) else name
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Remove “$label”?")
            .setMessage(if (kind == TAGS)
                "Leads that already have this tag keep it until you change them."
            else null)
            .setPositiveButton("Remove", DialogButtonListener(this, name, current, 2))
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun prompt(title: String, initial: String, hint: String,
                       number: Boolean = false, second: String? = null,
                       done: (String, String?) -> Unit) {
        val box = Ui.vbox(this, 20)
        val first = EditText(this).apply {
            setText(initial); this.hint = hint
            // The phone input type is set only for the number field; plain text is the default
            // otherwise.
            if (number) inputType = android.text.InputType.TYPE_CLASS_PHONE
        }
        box.addView(first)
        // The second field exists only when a hint for it is passed; otherwise the callback gets
        // null for it.
        val extra = second?.let {
            EditText(this).apply { this.hint = it; box.addView(this) }
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(title).setView(box)
            .setPositiveButton("OK", DialogButtonListener(first, done, extra))
            .setNegativeButton("Cancel", null).show()
    }

    companion object {
        const val TAGS = "tag"
        const val OUTCOMES = "outcome"
        const val EXCLUDED = "excluded"
        fun intent(ctx: Context, kind: String) =
            Intent(ctx, ListEditorActivity::class.java).putExtra("kind", kind)

        @JvmStatic fun onRenameClick(activity: ListEditorActivity, items: List<Pair<String, String?>>, name: String, v: View) {
            // The rows are reduced to their names, which is the list shape rename saves back.
            activity.rename(items.map { it.first }, name)
        }

        @JvmStatic fun onDeleteClick(activity: ListEditorActivity, items: List<Pair<String, String?>>, name: String, v: View) {
            activity.delete(items.map { it.first }, name)
        }

        @JvmStatic fun onAddClick(activity: ListEditorActivity, items: List<Pair<String, String?>>, v: View) {
            activity.add(items.map { it.first })
        }

        @JvmStatic fun onDeleteConfirm(activity: ListEditorActivity, name: String, current: List<String>, dialog: DialogInterface, which: Int) {
            // kind is read when the user confirms; excluded numbers are removed by number, other
            // kinds save the list without the name.
            Repo.write(activity, { d ->
                if (activity.kind == EXCLUDED) d.removeExcluded(name)
                else d.saveList(activity.kind, current - name) }, { activity.load() })
        }

        @JvmStatic fun onPromptConfirm(first: EditText, done: (String, String?) -> Unit, extra: EditText?, dialog: DialogInterface, which: Int) {
            // The first field is trimmed; if nothing remains, done is never called and nothing is
            // saved.
            val v = first.text.toString().trim()
            // A blank or whitespace-only second field becomes null, so "  " saves no name rather
            // than an empty one.
            if (v.isNotEmpty()) done(v, extra?.text?.toString()?.trim()?.ifEmpty { null })
        }
    }
}
