/*
 * Builds Android views and drawables in code rather than from XML layouts, and formats call times
 * for display. Most builders take sizes in dp and convert them with dp(), so callers never handle
 * raw pixels. Colour arguments come in two kinds: text, round and card resolve colour resource ids
 * through color(), while icon, avatar, pill and roundAction take ready ARGB ints. Several helpers
 * build on each other: t styles a view made by text, panel wraps round, and sectionTitle wraps
 * text with lp margins. The time helpers return display strings built from fixed patterns.
 */
package com.tordavo.calltracker.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.tordavo.calltracker.R
import com.tordavo.calltracker.model.CallType
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Small view-construction helpers for building the UI in code. */
object Ui {

    val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * Truncates rather than rounds, so 14dp at density 2.75 gives 38.5 and becomes 38 px.
     */
    fun dp(ctx: Context, v: Number): Int =
        (v.toFloat() * ctx.resources.displayMetrics.density).toInt()

    fun color(ctx: Context, c: Int): Int = ContextCompat.getColor(ctx, c)

    /**
     * Only the margins are converted from dp; w and h are passed through as pixels or as
     * MATCH/WRAP.
     */
    fun lp(ctx: Context, w: Int = MATCH, h: Int = WRAP, weight: Float = 0f,
           left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(w, h, weight).apply { setMargins(dp(ctx, left), dp(ctx, top), dp(ctx, right), dp(ctx, bottom)) }

    fun vbox(ctx: Context, pad: Int = 0): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; val p = dp(ctx, pad); setPadding(p, p, p, p)
    }

    fun hbox(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * fill and stroke are colour resource ids; the stroke width is always 1dp when a stroke is
     * given.
     */
    fun round(ctx: Context, fill: Int, radiusDp: Float, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = dp(ctx, radiusDp).toFloat()
            setColor(color(ctx, fill))
            if (stroke != null) setStroke(dp(ctx, 1), color(ctx, stroke))
        }

    /**
     * The padding goes on the child, not on the card, and pad is ignored when no child is passed.
     */
    fun card(ctx: Context, pad: Int = 14, child: View? = null): MaterialCardView =
        MaterialCardView(ctx).apply {
            radius = dp(ctx, 12).toFloat()
            cardElevation = 0f
            strokeWidth = dp(ctx, 1)
            strokeColor = color(ctx, R.color.card_stroke)
            setCardBackgroundColor(color(ctx, R.color.card_bg))
            useCompatPadding = false
            if (child != null) {
                val p = dp(ctx, pad); child.setPadding(p, p, p, p); addView(child)
            }
        }

    /**
     * color is a resource id, and because this parameter hides the color() function, the call has
     * to be written as Ui.color. A maxLines of 0 leaves the line count unlimited with no ellipsis.
     */
    fun text(ctx: Context, s: CharSequence, size: Float = 14f, color: Int = R.color.text_primary,
             bold: Boolean = false, maxLines: Int = 0): TextView = TextView(ctx).apply {
        text = s; textSize = size; setTextColor(Ui.color(ctx, color))
        if (bold) setTypeface(typeface, Typeface.BOLD)
        if (maxLines > 0) { this.maxLines = maxLines; ellipsize = TextUtils.TruncateAt.END }
    }

    /** Brand font (Montserrat) at a chosen weight, for any text. */
    fun font(ctx: Context, weight: Int = 600): Typeface {
        val base = ResourcesCompat.getFont(ctx, R.font.montserrat) ?: Typeface.DEFAULT
        // On API 28 and later the exact numeric weight is used; older versions only have bold or
        // normal, so 500 falls back to normal and 600 or more to bold.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(base, weight, false)
               else Typeface.create(base, if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)
    }

    /** A text view rendered in a specific Montserrat weight (500 medium / 600 semibold / 700 bold …). */
    fun t(ctx: Context, s: CharSequence, size: Float, color: Int = R.color.text_primary,
          weight: Int = 500, maxLines: Int = 0): TextView = text(ctx, s, size, color, false, maxLines)
        .apply { typeface = font(ctx, weight) }

    /**
     * The padding is 24dp at the sides and 48dp above and below, so the message sits centred with
     * space around it.
     */
    fun empty(ctx: Context, msg: String): TextView =
        text(ctx, msg, 14f, R.color.text_secondary).apply {
            gravity = Gravity.CENTER; setPadding(dp(ctx, 24), dp(ctx, 48), dp(ctx, 24), dp(ctx, 48))
        }

    /**
     * tintColor is an ARGB value, not a resource id; the image is a square of sizeDp on each side.
     */
    fun icon(ctx: Context, res: Int, tintColor: Int, sizeDp: Int = 22): ImageView =
        ImageView(ctx).apply {
            setImageResource(res); imageTintList = android.content.res.ColorStateList.valueOf(tintColor)
            layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp))
        }

    /** Coloured initial avatar. */
    fun avatar(ctx: Context, seed: String, sizeDp: Int = 42, bgColor: Int? = null): TextView {
        // Uses the first letter in the trimmed seed, so a seed such as "+91 98" with no letters
        // shows "#".
        val initial = seed.trim().firstOrNull { it.isLetter() }?.uppercaseChar()?.toString() ?: "#"
        val palette = intArrayOf(0xFF1556B8.toInt(), 0xFF0E8A7E.toInt(), 0xFF7B4DC4.toInt(),
            0xFFC4572D.toInt(), 0xFF2E7D32.toInt(), 0xFFB8860B.toInt())
        // Negative hash codes are flipped before the modulo, and a given seed always lands on the
        // same palette slot, so a contact keeps its colour everywhere. A non-null bgColor overrides
        // the palette.
        val bg = bgColor ?: palette[(seed.hashCode().let { if (it < 0) -it else it }) % palette.size]
        return TextView(ctx).apply {
            text = initial; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
            // textSize is in sp, so a 42dp avatar gets about 16.2sp text.
            textSize = sizeDp / 2.6f; setTypeface(typeface, Typeface.BOLD)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(bg) }
            layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp))
        }
    }

    /** A compact single-line pill/badge. */
    fun pill(ctx: Context, label: String, bgColor: Int, textColor: Int): TextView =
        TextView(ctx).apply {
            text = label; textSize = 11f; setTextColor(textColor)
            setTypeface(typeface, Typeface.BOLD); setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(ctx, 8), dp(ctx, 2), dp(ctx, 8), dp(ctx, 2))
            background = GradientDrawable().apply { cornerRadius = dp(ctx, 10).toFloat(); setColor(bgColor) }
        }

    /** Colours for a call tag as (background, foreground): a translucent tint of the base colour
     *  and the base colour itself. */
    fun tagColors(tag: String): Pair<Int, Int> {
        // Matching ignores case, so "Hot" and "HOT" give the same colour, and any tag not listed
        // shares the violet fallback.
        val base = when (tag.lowercase(Locale.ROOT)) {
            "hot" -> 0xFFFF5A52.toInt()
            "warm" -> 0xFFFEA501.toInt()
            "cold" -> 0xFF5B9BFF.toInt()
            "booked" -> 0xFFF5C518.toInt()
            "site visit done" -> 0xFF8CC800.toInt()
            "not interested" -> 0xFF9A9CA3.toInt()
            else -> 0xFFB38CFF.toInt()
        }
        // Keeps the RGB bits of base and sets alpha to 0x33 (about 20% opacity); for "hot",
        // 0xFFFF5A52 gives the background 0x33FF5A52.
        return Pair(0x33000000 or (base and 0xFFFFFF), base)
    }

    fun chip(ctx: Context, label: String, checkable: Boolean = true): Chip =
        Chip(ctx).apply {
            // Hiding the checked icon means a checked chip shows its state only through its
            // colours.
            text = label; isCheckable = checkable; isCheckedIconVisible = false
        }

    /** Shared layout panel style (rounded card fill + stroke). */
    fun panel(ctx: Context, radiusDp: Float = 12f): GradientDrawable =
        round(ctx, R.color.card_bg, radiusDp, R.color.card_stroke)

    /** A circular icon button. */
    fun roundAction(ctx: Context, res: Int, fill: Int, sizeDp: Int = 36, onClick: () -> Unit): FrameLayout =
        FrameLayout(ctx).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(fill) }
            layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp)).apply {
                marginStart = dp(ctx, 8)
            }
            addView(ImageView(ctx).apply {
                setImageResource(res)
                imageTintList = android.content.res.ColorStateList.valueOf(Color.WHITE)
            }, android.widget.FrameLayout.LayoutParams(dp(ctx, sizeDp * 0.5f), dp(ctx, sizeDp * 0.5f),
                Gravity.CENTER))
            isClickable = true; isFocusable = true; setOnClickListener(ScreenClickRouter(onClick, 4))
        }

    @JvmStatic fun invokeClick(onClick: () -> Unit, v: View) = onClick()

    /** Section title label (bold, slightly larger, with bottom breathing room). */
    fun sectionTitle(ctx: Context, s: String): TextView =
        text(ctx, s, 15f, R.color.text_primary, bold = true).apply {
            // Margins in dp are left 2, top 18, right 0 and bottom 8.
            layoutParams = lp(ctx, MATCH, WRAP, 0f, 2, 18, 0, 8)
        }

    /** Maps a CallType code to a display colour. */
    fun typeColor(ctx: Context, code: Int): Int = color(ctx, when (CallType.group(code)) {
        // Group 1 is incoming, 2 outgoing and 3 missed; every other group value falls through to
        // the rejected colour.
        1 -> R.color.c_incoming
        2 -> R.color.c_outgoing
        3 -> R.color.c_missed
        else -> R.color.c_rejected
    })

    /**
     * Uses the same group numbers as typeColor, so the icon and colour of a call always agree.
     */
    fun typeIcon(code: Int): Int = when (CallType.group(code)) {
        1 -> R.drawable.ic_incoming
        2 -> R.drawable.ic_outgoing
        3 -> R.drawable.ic_missed
        else -> R.drawable.ic_rejected
    }

    /**
     * Patterns built without a locale format with the device's default locale, so month names and
     * AM/PM follow it.
     */
    private val timeFmt = DateTimeFormatter.ofPattern("h:mm a")
    private val dateFmt = DateTimeFormatter.ofPattern("d MMM")
    private val fullFmt = DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a")

    /**
     * Uses the device's current zone, unlike whenText which can take a zone.
     */
    fun fullDate(ms: Long): String =
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(fullFmt)

    /**
     * Compares calendar dates in the zone, not elapsed hours: 23:50 the day before reads
     * "Yesterday, 11:50 PM" even ten minutes later. Dates further away omit the year.
     */
    fun whenText(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val d = Instant.ofEpochMilli(ms).atZone(zone)
        val today = LocalDate.now(zone)
        return when (d.toLocalDate()) {
            today -> d.format(timeFmt)
            today.minusDays(1) -> "Yesterday, ${d.format(timeFmt)}"
            today.plusDays(1) -> "Tomorrow, ${d.format(timeFmt)}"
            else -> "${d.format(dateFmt)}, ${d.format(timeFmt)}"
        }
    }

    fun ago(ms: Long, now: Long = System.currentTimeMillis()): String {
        // Integer division floors, so 59 minutes reads "59m ago", 90 minutes "1h ago", 1439 "23h
        // ago" and 2880 "2d ago". A time in the future gives a negative count and reads "just
        // now".
        val min = (now - ms) / 60000
        return when {
            min < 1 -> "just now"
            min < 60 -> "${min}m ago"
            min < 1440 -> "${min / 60}h ago"
            else -> "${min / 1440}d ago"
        }
    }
}
