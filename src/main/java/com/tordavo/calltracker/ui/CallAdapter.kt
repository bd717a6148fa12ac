/*
 * Renders call records as list rows and tracks a bulk selection of record ids that the host learns
 * about through onSelectionChanged. Callers hand over the list and a Snapshot through submit.
 * onCreateViewHolder builds a fixed three-part row, and onBindViewHolder fills it, adding a tag
 * pill, a disposition pill and a note line from the snapshot, then appends action buttons after
 * the three fixed children. Taps and long-presses reach the selection logic and the callbacks
 * through listener objects and the companion's static entry points.
 */
package com.tordavo.calltracker.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tordavo.calltracker.R
import com.tordavo.calltracker.data.Snapshot
import com.tordavo.calltracker.model.CallRecord
import com.tordavo.calltracker.model.CallType
import com.tordavo.calltracker.model.Durations
import com.tordavo.calltracker.model.Phone

/** Call list row adapter with bulk selection and per-row actions. */
class CallAdapter(
    private val onOpen: (CallRecord) -> Unit,
    private val onMenu: (CallRecord, String) -> Unit,
    private val onSelectionChanged: (Int) -> Unit = {}
) : RecyclerView.Adapter<CallAdapter.VH>() {

    // The rows shown, indexed by adapter position. submit replaces this together with snap.
    var items: List<CallRecord> = emptyList()
    // Lookup tables for the pills, read during bind. While it is null, rows show no tag,
    // disposition or note.
    var snap: Snapshot? = null
    /** Compact rows show no call / chat / menu actions and never start a selection. */
    var compact = false

    // ── Bulk selection (long-press to start, tap to toggle) ──
    val selected = LinkedHashSet<Long>()
    // Derived from the set, so selection mode ends by itself once the last id is toggled off.
    val selecting get() = selected.isNotEmpty()
    /** When on, a per-row Edit action is shown, opening the edit screen. */
    var editMode = false
    // Rebinds every row so the ✓ avatars and tints go away, then reports a count of 0.
    fun clearSelection() { selected.clear(); notifyDataSetChanged(); onSelectionChanged(0) }
    // Adding ids already in the set changes nothing, so calling this twice reports the same count.
    fun selectAll() { selected.addAll(items.map { it.id }); notifyDataSetChanged(); onSelectionChanged(selected.size) }

    // Stores the list and the snapshot together so a bind never mixes an old list with a new
    // snapshot.
    fun submit(list: List<CallRecord>, s: Snapshot) {
        items = list; snap = s
        // Prune any selections that are no longer in the list.
        selected.retainAll(list.map { it.id }.toSet())
        // This prune does not call onSelectionChanged. For example, if ids {1,2} are selected and
        // the new list holds {2,3}, the set becomes {2} without a report.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    // Child order matters: avatarBox, info and right are always children 0 to 2, and
    // onBindViewHolder keeps the first three children when it trims action views.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context
        val root = Ui.hbox(ctx).apply {
            layoutParams = RecyclerView.LayoutParams(Ui.MATCH, Ui.WRAP)
            setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 10))
            isClickable = true; isFocusable = true
            // TypedArray resolves the theme's ripple drawable and must be recycled once it is
            // read.
            val attrs = ctx.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
            background = attrs.getDrawable(0)
            attrs.recycle()
        }
        // Avatar box — holds the avatar view, swapped for a ✓ avatar when this row is selected.
        val avatarBox = LinearLayout(ctx).apply {
            // 42dp matches the size passed to Ui.avatar during bind.
            layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 42), Ui.dp(ctx, 42))
        }
        root.addView(avatarBox)
        val info = Ui.vbox(ctx).apply {
            // Zero width with weight 1 lets the text column take all space left beside the avatar
            // and the right column.
            layoutParams = Ui.lp(ctx, 0, Ui.WRAP, 1f, 12)
        }
        val nameRow = Ui.hbox(ctx)
        val typeIc = ImageView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 16), Ui.dp(ctx, 16)).apply { marginEnd = Ui.dp(ctx, 4) }
        }
        val name = Ui.text(ctx, "", 15f, bold = true, maxLines = 1)
        nameRow.addView(typeIc); nameRow.addView(name)
        info.addView(nameRow)
        val number = Ui.text(ctx, "", 12.5f, R.color.text_secondary, maxLines = 1)
        info.addView(number)
        val sub = Ui.hbox(ctx).apply {
            layoutParams = Ui.lp(ctx, top = 3)
        }
        info.addView(sub)
        root.addView(info)
        val right = Ui.vbox(ctx).apply {
            gravity = Gravity.END
            layoutParams = Ui.lp(ctx, Ui.WRAP, Ui.WRAP, left = 6)
        }
        val time = Ui.text(ctx, "", 12f, R.color.text_secondary).apply { gravity = Gravity.END }
        val dur = Ui.text(ctx, "", 13f, bold = true).apply { gravity = Gravity.END }
        right.addView(time); right.addView(dur)
        root.addView(right)
        return VH(root, typeIc, avatarBox, name, sub, number, time, dur)
    }

    // Every view that a bind might change is reset here, because a recycled holder still shows the
    // previous record.
    override fun onBindViewHolder(h: VH, pos: Int) {
        val item = items[pos]; val ctx = h.root.context
        val sel = selected.contains(item.id)

        // Avatar — the caller's name normally; when selected, the same circle shows a ✓.
        h.avatarBox.removeAllViews()
        h.avatarBox.addView(
            if (sel) Ui.avatar(ctx, "✓", 42, Ui.color(ctx, R.color.brand_blue)).apply { text = "✓" }
            else Ui.avatar(ctx, item.displayName, 42)
        )
        // Selection: tint the row; unselected rows get the ripple background back.
        h.root.setBackgroundColor(if (sel) 0x334A81DE else 0x00000000)
        // setBackgroundColor replaced the ripple drawable, so unselected rows have to fetch it
        // again.
        if (!sel) {
            val attrs = ctx.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
            h.root.background = attrs.getDrawable(0)
            attrs.recycle()
        }

        h.typeIc.setImageResource(Ui.typeIcon(item.type))
        h.typeIc.setImageTintList(android.content.res.ColorStateList.valueOf(Ui.typeColor(ctx, item.type)))
        // The ✎ mark appears only in compact mode, and only on edited records.
        h.name.text = item.displayName + (if (compact && item.edited) " ✎" else "")
        // Line 2: named calls → the pretty-printed number; others → the call type label.
        h.number.text = if (!item.name.isNullOrBlank()) Phone.pretty(item.number) else CallType.label(item.type)
        h.time.text = Ui.whenText(item.timestamp)
        // A zero or negative duration shows a dash instead of a formatted time.
        h.dur.text = if (item.durationSec > 0) Durations.short(item.durationSec) else "—"

        // Line 3: colored tag pill + disposition pill + note snippet.
        h.sub.removeAllViews()
        // Leads are keyed by item.norm and meta by item.id, so one lead tag can appear on many
        // calls from the same number.
        val lead = snap?.leads?.get(item.norm)
        val meta = snap?.meta?.get(item.id)
        lead?.tag?.takeIf { it.isNotBlank() }?.let { tag ->
            val (tb, tt) = Ui.tagColors(tag)
            h.sub.addView(Ui.pill(ctx, tag, tb, tt).apply { layoutParams = Ui.lp(ctx, Ui.WRAP, Ui.WRAP, right = 6) })
        }
        meta?.disposition?.takeIf { it.isNotBlank() }?.let { d ->
            h.sub.addView(Ui.pill(ctx, d, Ui.color(ctx, R.color.pill_bg), Ui.color(ctx, R.color.text_primary))
                .apply { layoutParams = Ui.lp(ctx, Ui.WRAP, Ui.WRAP, right = 6) })
        }
        meta?.note?.takeIf { it.isNotBlank() }?.let { n ->
            h.sub.addView(
                Ui.text(ctx, "📝 $n", 11.5f, R.color.text_secondary, maxLines = 1)
            )
        }
        // With no pill and no note, the third line is hidden so it takes no space.
        h.sub.visibility = if (h.sub.childCount == 0) View.GONE else View.VISIBLE

        // Tap = open; long-press = toggle selection.
        h.root.setOnClickListener(CallItemClickListener(this, item, pos))
        // Returning true consumes the long-press even in compact mode, so no click fires after it.
        h.root.setOnLongClickListener { if (!compact) toggle(item, pos); true } // compact rows never start a selection
        // Rows are bound to recycled ViewHolders; drop any action views from a previous bind
        // before re-adding, or rebinding accumulates buttons.
        while (h.root.childCount > 3) h.root.removeViewAt(3)
        // The Edit action comes before the compact check, so compact rows still get it when
        // editMode is on.
        if (editMode) {
            // Round Edit action → CallEditActivity.
            h.root.addView(Ui.roundAction(ctx, R.drawable.ic_edit, Ui.color(ctx, R.color.brand_gold), 34) {
                ctx.startActivity(CallEditActivity.intent(ctx, item.id)) })
        }
        if (compact) return // compact rows have no action buttons

        // Round call / WhatsApp actions, then the overflow menu.
        h.root.addView(Ui.roundAction(ctx, R.drawable.ic_call, Ui.color(ctx, R.color.c_outgoing), 34) {
            Actions.call(ctx, item.number) })
        h.root.addView(Ui.roundAction(ctx, R.drawable.ic_chat, Ui.color(ctx, R.color.c_whatsapp), 34) {
            Actions.whatsApp(ctx, item.number) })
        h.root.addView(ImageView(ctx).apply {
            setImageResource(R.drawable.ic_more)
            imageTintList = android.content.res.ColorStateList.valueOf(Ui.color(ctx, R.color.text_secondary))
            layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 28), Ui.dp(ctx, 36))
            setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8))
            setOnClickListener(DetailClickListener(ctx, this@CallAdapter, item, 0))
        })
    }

    // remove returns false when the id was absent, and then the id is added. Toggling id 5 while
    // {5} is selected empties the set, reports 0 and turns selecting off.
    private fun toggle(item: CallRecord, pos: Int) {
        if (!selected.remove(item.id)) selected.add(item.id)
        notifyItemChanged(pos)
        onSelectionChanged(selected.size)
    }

    // Titles double as action keys, because onMenuItemSelected passes the title text to onMenu.
    // With editMode on and an edited item the menu lists six entries, in this order: SMS, Save
    // contact, Add note / outcome, Edit, Restore original, Hide from app. With editMode off it
    // lists four.
    private fun showItemMenu(ctx: Context, item: CallRecord, anchor: View) {
        val popup = PopupMenu(ctx, anchor)
        val base = listOf("SMS", "Save contact", "Add note / outcome")
        val extra = (if (editMode) listOf("Edit") + (if (item.edited) listOf("Restore original") else emptyList()) else emptyList())
        (base + extra + listOf("Hide from app")).forEach { popup.menu.add(it) }
        popup.setOnMenuItemClickListener(PopupMenuItemListener(this, 1, item))
        popup.show()
    }

    // Holds direct references to the views built in onCreateViewHolder, so binding needs no view
    // lookups.
    class VH(
        val root: LinearLayout,
        val typeIc: ImageView,
        val avatarBox: LinearLayout,
        val name: TextView,
        val sub: LinearLayout,
        val number: TextView,
        val time: TextView,
        val dur: TextView
    ) : RecyclerView.ViewHolder(root)

    // These static functions can reach the adapter's private toggle, showItemMenu, onOpen and
    // onMenu from outside the class.
    companion object {
        /**
         * While any row is selected a tap toggles that row instead of opening it.
         */
        @JvmStatic fun onItemClick(adapter: CallAdapter, item: CallRecord, pos: Int, v: View) { if (adapter.selecting) adapter.toggle(item, pos) else adapter.onOpen(item) }

        @JvmStatic fun showItemMenu(ctx: Context, adapter: CallAdapter, item: CallRecord, v: View) { adapter.showItemMenu(ctx, item, v) }

        /**
         * Always returns true, marking the menu click as handled.
         */
        @JvmStatic fun onMenuItemSelected(adapter: CallAdapter, item: CallRecord, menuItem: MenuItem): Boolean { adapter.onMenu(item, menuItem.title.toString()); return true }
    }
}
