/*
 * Exercises MainActivity's tabs on calls added to the PhoneBook returned by Host.phone(). Each
 * test fills that call log, opens MainActivity on one tab through the "tab" extra, and lets the
 * first sync finish. It then taps views found by their shown text and checks the texts, the
 * started intents and Db. shown() forces a measure and layout before collecting views, so
 * RecyclerView rows and isShown stay current after each filter change. Popup menus and dialogs are
 * answered through Robolectric shadows.
 */
package com.tordavo.calltracker.ui

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.tordavo.calltracker.Host
import com.tordavo.calltracker.Host.views
import com.tordavo.calltracker.data.CallMeta
import com.tordavo.calltracker.data.Db
import com.tordavo.calltracker.data.Prefs
import com.tordavo.calltracker.model.LeadInfo
import com.tordavo.calltracker.model.Period
import com.tordavo.calltracker.stubs.PhoneBook
import com.tordavo.calltracker.ui.MainActivity.Companion.TAB_ANALYTICS
import com.tordavo.calltracker.ui.MainActivity.Companion.TAB_CALLS
import com.tordavo.calltracker.ui.MainActivity.Companion.TAB_CONTACTS
import com.tordavo.calltracker.ui.MainActivity.Companion.TAB_MORE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** J3, J4, J8, J9, J10: the tab screens inside MainActivity, on calls put in through the call log stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class ScreensTest {
    /**
     * Re-evaluated on each use, so it always reads the Db for the current Host.app.
     */
    private val db get() = Db.get(Host.app)
    // Calls a few minutes old stay within today even when the test runs just after midnight.
    private val now = maxOf(System.currentTimeMillis(),
        LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 600_000)
    /**
     * Milliseconds in a day. now − 3 * day is three days back, outside "Today".
     */
    private val day = 86_400_000L
    /**
     * Set by open(). Reading it before open runs throws UninitializedPropertyAccessException.
     */
    private lateinit var phone: PhoneBook
    private lateinit var a: MainActivity

    @After fun after() = Host.reset()

    /**
     * Local clock time a number of days back, e.g. at(1, 10, 15) is yesterday at 10:15.
     */
    private fun at(daysAgo: Long, h: Int, m: Int = 0) =
        LocalDate.now().minusDays(daysAgo).atTime(h, m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private fun PhoneBook.call(n: String, name: String?, type: Int, ts: Long, dur: Long = 0) = calls.add(n, name, type, ts, dur, null)
    /**
     * single() throws if the number was logged more than once.
     */
    private fun id(number: String) = db.allCalls(true).single { it.number == number }.id

    /** Fills the call log stand-in, opens MainActivity on [tab] and lets the first sync finish. */
    private fun open(tab: Int, log: PhoneBook.() -> Unit = {}) {
        // The log lambda runs before the activity is built, so the first sync already sees those
        // calls.
        phone = Host.phone().apply(log)
        a = Robolectric.buildActivity(MainActivity::class.java, Intent(Host.app, MainActivity::class.java).putExtra("tab", tab))
            .setup().get()
        // Lets the first sync and the screen's first load complete before any assertion.
        Host.settle()
    }

    /**
     * Lays out the whole window at its current size, then keeps only views that are actually
     * visible.
     */
    private fun shown(): Sequence<View> {
        val r = a.window.decorView
        r.measure(makeMeasureSpec(r.width, EXACTLY), makeMeasureSpec(r.height, EXACTLY)); r.layout(0, 0, r.width, r.height)
        return views(r).filter { it.isShown }
    }
    /**
     * Returns the visible texts in traversal order, which the tests rely on when indexing rows and
     * cards.
     */
    private fun View.texts() = views(this).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }.toList()
    private fun texts() = a.window.decorView.texts()
    /**
     * first() throws when the text is absent, so text("Today") alone asserts that it is shown.
     */
    private fun text(t: String) = shown().first { it is TextView && it.text.toString() == t }
    /** The nearest clickable holder of [v]: a card, row or chip. */
    private fun holder(v: View): View = if (v.hasOnClickListeners()) v else holder(v.parent as View)
    /** Taps the last shown [t] (the title bar's SIM label also reads "All"). */
    private fun click(t: String) { holder(shown().last { it is TextView && it.text.toString() == t }).performClick(); Host.settle() }
    /**
     * Bottom tabs are matched by contentDescription, not by text.
     */
    private fun tab(label: String) { shown().first { it.contentDescription == label }.performClick(); Host.settle() }
    /**
     * Each call consumes the next recorded intent, so consecutive assertStarted calls check
     * intents in launch order.
     */
    private fun started() = shadowOf(a).nextStartedActivity
    /**
     * extras?.get returns null for a missing key, so an expected null passes when the extra is
     * absent.
     */
    private fun assertStarted(cls: Class<*>, key: String, value: Any?) =
        started().let { assertEquals(cls.name, it.component!!.className); assertEquals(value, it.extras?.get(key)) }

    /**
     * Screens here use AppCompat dialogs only, so the cast is direct.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Picks list item i as if tapped.
     */
    private fun pick(i: Int) { dialog().listView.performItemClick(null, i, 0); Host.settle() }
    private fun ok() { dialog().getButton(BUTTON_POSITIVE).performClick(); Host.settle() }
    /**
     * Calls the popup's listener with the item whose title matches, instead of clicking a menu
     * view.
     */
    private fun menu(title: String) {
        val p = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(p).onMenuItemClickListener.onMenuItemClick((0 until p.menu.size()).map { p.menu.getItem(it) }.first { it.title == title })
        Host.settle()
    }

    // Call History rows: the call list's row views, and the name shown in each.
    private fun rows() = shown().filterIsInstance<RecyclerView>().single().let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) as ViewGroup } }
    /**
     * The second visible text in each row is the caller's name.
     */
    private fun names() = rows().map { it.texts()[1] }
    private fun row(name: String) = rows().first { it.texts()[1] == name }
    /**
     * The first text with this phrase is the list's summary line.
     */
    private fun summary() = texts().first { " calls · talk time " in it }

    @Test fun callHistorySearchChipsDialogsRowMenuAndSelection() {
        open(TAB_CALLS) {
            call("+919800000001", "Asha", 1, now - 60_000, 300)
            call("+919800000002", "Bala", 2, now - 120_000, 45)
            call("+919800000003", null, 3, now - 180_000); contacts.names["+919800000003"] = "Chitra"
            call("+919800000004", "Dev", 1, now - 3 * day, 600)
        }
        // 300 + 45 + 0 + 600 = 945 s, shown as 15m 45s.
        assertEquals("4 calls · talk time 15m 45s", summary())
        // Chitra's name comes from contacts because the log entry has none.
        assertEquals(listOf("Asha", "Bala", "Chitra", "Dev"), names())
        val search = shown().filterIsInstance<EditText>().single()
        // "bal" matches the name case-insensitively and "0003" matches part of the number.
        search.setText("bal"); assertEquals(listOf("Bala"), names())
        search.setText("0003"); assertEquals(listOf("Chitra"), names())
        search.setText("")
        // The Missed chip leaves one call with no talk time.
        click("Missed"); assertEquals("1 calls · talk time 0s", summary())
        // "All" clears the type chip. pick(1) sets the period to "Today", which drops Dev's call
        // from three days ago.
        click("All"); click("All time"); pick(1)
        assertEquals(listOf("Asha", "Bala", "Chitra"), names()); text("Today")
        // pick(3) keeps calls over a minute: only Asha's 300 s (5m 0s), since Bala's 45 s is too
        // short.
        click("Any length"); pick(3)
        assertEquals("1 calls · talk time 5m 0s", summary()); text("> 1m 0s")
        // row tap → client page; ⋮ → call notes, then Hide from app
        row("Asha").performClick()
        // The client page is opened with the full logged number.
        assertStarted(ClientActivity::class.java, "number", "+919800000001")
        // The row's last child is the ⋮ overflow button.
        row("Asha").let { it.getChildAt(it.childCount - 1) }.performClick(); menu("Add note / outcome")
        assertStarted(CallEditActivity::class.java, "id", id("+919800000001"))
        row("Asha").let { it.getChildAt(it.childCount - 1) }.performClick(); menu("Hide from app")
        // Hiding records the call in hiddenCalls.
        assertEquals(listOf("+919800000001"), db.hiddenCalls().map { it.number })
        // Asha was the only call left by the length filter, so the list is now empty.
        assertEquals(emptyList<String>(), names())
        // long-press selection: All → Tag, then Outcome, then Hide
        click("> 1m 0s"); pick(0)
        // After the length filter is reset, today's list holds Bala and Chitra. A long press
        // starts selection with one row.
        row("Bala").performLongClick(); text("1 selected")
        // While selecting, the last "All" shown is the selection bar's select-all.
        click("All"); text("2 selected")
        // pick(0) is "Hot". Leads are keyed by the number without its leading "+91".
        click("Tag"); pick(0)
        assertEquals("Hot", db.lead("9800000002").tag); assertEquals("Hot", db.lead("9800000003").tag)
        // Selection ends after tagging, so a new long press is needed before choosing an outcome.
        row("Bala").performLongClick(); click("Outcome"); pick(0)
        assertEquals("Interested", db.meta(id("+919800000002")).disposition)
        // Hiding a selection asks for confirmation first.
        row("Chitra").performLongClick(); click("Hide"); ok()
        assertEquals(listOf("Bala"), names())
    }

    /**
     * Only Dev's 60 s call falls today. The other four are yesterday at 10:15, 10:40, 15:00 and
     * 11:00.
     */
    @Test fun analyticsPeriodGraphSummaryCardsAndAnalysis() {
        open(TAB_ANALYTICS) {
            call("+919800000001", "Asha", 1, at(1, 10, 15), 300)
            call("+919800000001", "Asha", 2, at(1, 10, 40), 120)
            call("+919800000002", "Bala", 1, at(1, 15), 900)
            call("+919800000003", null, 3, at(1, 11))
            call("+919800000004", "Dev", 2, now - 60_000, 60)
        }
        // drop(1) removes the card's title, leaving its values.
        fun card(title: String) = (text(title).parent.parent as View).texts().drop(1)
        assertEquals(listOf("1", "1m 0s"), card("Total Calls"))
        click("Today"); menu("Yesterday")
        text("Yesterday")
        val d = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd-MMM"))
        // The period label spans the whole of yesterday, with the date formatted as dd-MMM.
        text("$d 12:00 AM - $d 11:59 PM")
        // 300 + 120 + 900 + 0 = 1320 s, shown as 22m 0s.
        assertEquals(listOf("4", "22m 0s"), card("Total Calls"))
        assertEquals(listOf("1"), card("Missed Calls"))
        // graph: the Duration page shows minutes per six-hour block; the chevron collapses the card
        fun chart() = shown().filterIsInstance<GraphChart>().toList()
        // Slot 1 is the 06:00 block holding the calls at 10:15, 10:40 and 11:00, one in each of
        // the first three series.
        assertEquals(listOf(1f, 1f, 1f, 0f), chart().single().slots[1].second)
        click("Duration")
        assertEquals("m", chart().single().unit)
        // The same slot in minutes: 300 s → 5, 120 s → 2, and 0 for the call with no duration.
        assertEquals(Pair("06:00 AM", listOf(5f, 2f, 0f, 0f)), chart().single().slots[1])
        shown().first { it.contentDescription == "Hide graph" }.performClick(); Host.settle()
        // Once collapsed, no chart is shown and the toggle's description flips to "Show graph".
        assertEquals(0, chart().size); shown().first { it.contentDescription == "Show graph" }
        // Analysis: top callers by calls, then by duration; longest calls; busiest hour
        click("Analysis")
        // Asha ranks first by count: 2 calls and 300 + 120 s = 7m 0s, with her initial and the
        // count at the end.
        assertEquals(listOf("1", "A", "Asha", "2 calls · 7m 0s", "2"), holder(text("Asha")).texts())
        click("Duration")
        // By duration, Bala's single 900 s call ranks first.
        assertEquals(listOf("1", "B", "Bala", "1 calls · 15m 0s", "15m 0s"), holder(text("Bala")).texts())
        // Under "Longest Calls" the name is one text after the heading and the duration is three
        // after it.
        val t = texts(); val i = t.indexOf("Longest Calls")
        assertEquals(listOf("Bala", "15m 0s"), listOf(t[i + 1], t[i + 3]))
        // 10 AM holds the 10:15 and 10:40 calls. Every other hour has one call.
        text("Busiest hour: 10 AM · 2 calls")
        click("Bala"); assertStarted(ClientActivity::class.java, "number", "+919800000002")
        // Summary cards: Missed → Calls tab filtered; Never Attended → Call Back
        click("Summary"); click("Missed Calls")
        // The Missed Calls card switches to the Calls tab, which already carries the missed filter
        // and yesterday's period.
        assertEquals(TAB_CALLS, a.nav.selected)
        assertEquals("1 calls · talk time 0s", summary()); text("Yesterday")
        tab("Analytics"); click("Never Attended Calls")
        // "Never Attended Calls" opens the contacts tab on its Call Back view.
        assertEquals(TAB_CONTACTS, a.nav.selected)
        text("Not called back")
    }

    @Test fun leadsCountsFollowUpsTagChipsAndRowOpensClient() {
        // Midnight starting tomorrow.
        val tomorrow = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        Host.phone()
        db.saveLead(LeadInfo("9800000021", "+919800000021", "Ravi", "Hot", followUpAt = now - 3_600_000))
        // Halfway between now and midnight, so the follow-up is still today and not yet due.
        db.saveLead(LeadInfo("9800000022", "+919800000022", "Sita", "Hot", followUpAt = (now + tomorrow) / 2))
        db.saveLead(LeadInfo("9800000023", "+919800000023", null, "Warm", followUpAt = now + 3 * day))
        db.saveLead(LeadInfo("9800000024", "+919800000024", "Uma"))
        open(TAB_CONTACTS) {
            call("+919800000023", "Tara", 1, now - day, 60)
            call("+919800000021", "Ravi", 2, now - 2 * day, 60); call("+919800000022", null, 3, now - 3 * day)
        }
        // Each stat tile's parent shows the count, then the label.
        for ((label, n) in listOf("Overdue" to "1", "Due today" to "1", "Upcoming" to "1", "Tagged leads" to "3"))
            assertEquals(listOf(n, label), (text(label).parent as View).texts())
        val t = texts()
        // Follow-ups come first (Ravi, Sita, Tara), then leads by most recent call: Tara 1 day,
        // Ravi 2, Sita 3. Tara's name comes from the call log because her lead has none, and Uma,
        // with no follow-up, tag or call, is not listed.
        assertEquals(listOf("Ravi", "Sita", "Tara", "Tara", "Ravi", "Sita"), t.filter { it in setOf("Ravi", "Sita", "Tara", "Uma") })
        assertTrue(t[t.indexOf("Ravi") + 1].startsWith("⏰ Overdue · "))
        // The Warm chip narrows only the lead list. The follow-ups stay.
        click("Warm (1)")
        assertEquals(listOf("Ravi", "Sita", "Tara", "Tara"), texts().filter { it in setOf("Ravi", "Sita", "Tara") })
        // Chip counts do not change with the chosen chip.
        text("Hot (2)"); text("All (3)")
        click("Tara"); assertStarted(ClientActivity::class.java, "number", "+919800000023")
    }

    @Test fun callBackListsMissedCallersByPeriodWithBadgesAndWhatsAppMessage() {
        Host.phone(); Prefs(Host.app).missedMessage = "Sorry, call you soon"
        db.saveLead(LeadInfo("9800000031", tag = "Hot"))
        open(TAB_CONTACTS) {
            // Ravi was never answered and is tagged Hot, so his row carries both badges.
            call("+919800000031", "Ravi", 3, now - 2 * day)
            // Sita answered once before the missed call, so she gets no "Never attended" badge.
            call("+919800000032", "Sita", 1, now - 20 * day, 200); call("+919800000032", "Sita", 3, now - 10 * day)
            call("+919800000033", "Tara", 3, now - 40 * day)
            // Uma's missed call is followed by a later call, so she never appears as waiting.
            call("+919800000034", "Uma", 3, now - day); call("+919800000034", "Uma", 2, now - day / 2, 30)
        }
        click("Call Back")
        fun waiting() = (text("Not called back").parent as View).texts()[1]
        // The default period takes Ravi (2 days) and Sita (10 days) but not Tara (40 days).
        assertEquals("2", waiting())
        val names = setOf("Ravi", "Sita", "Tara", "Uma", "Never attended", "Hot")
        assertEquals(listOf("Ravi", "Never attended", "Hot", "Sita"), texts().filter { it in names })
        click("Last 7 days"); assertEquals("1", waiting())
        click("All time"); assertEquals("3", waiting())
        assertEquals(listOf("Ravi", "Sita", "Tara"), texts().filter { it in setOf("Ravi", "Sita", "Tara", "Uma") })
        (text("Ravi").parent.parent as ViewGroup).getChildAt(3).performClick()
        val wa = started()
        assertEquals(Intent.ACTION_VIEW, wa.action)
        // The number loses its "+" and the message is URL-encoded: the comma as %2C and spaces as
        // %20.
        assertEquals("https://wa.me/919800000031?text=Sorry%2C%20call%20you%20soon", wa.dataString)
    }

    @Test fun moreRowsResetMessageSyncWorkHoursAndTheme() {
        open(TAB_MORE) {
            call("+919800000041", "Asha", 1, at(1, 7), 60)
            call("+919800000042", "Bala", 1, at(1, 10), 60)
        }
        // Each More row opens its screen with a "kind" extra. Rows without one are checked against
        // null.
        for ((row, cls, kind) in listOf(Triple("Sync Format a call", PickCallActivity::class.java, null),
                Triple("Personal numbers", ListEditorActivity::class.java, "excluded"),
                Triple("Edit tags", ListEditorActivity::class.java, "tag"),
                Triple("Edit call outcomes", ListEditorActivity::class.java, "outcome"),
                Triple("Hidden calls", HiddenCallsActivity::class.java, null))) {
            click(row); assertStarted(cls, "kind", kind)
        }
        // With no edited calls, the reset only shows a toast and opens no dialog.
        click("Reset Sync Format"); assertEquals("No Sync Format changes", ShadowToast.getTextOfLatestToast())
        db.saveMeta(CallMeta(id("+919800000042"), editDuration = 90))
        click("Reset Sync Format"); ok()
        // After confirming, no call remains edited.
        assertEquals(0, db.editedCount())
        click("Missed-call WhatsApp message")
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(" Call me back ")
        ok()
        // The saved message is trimmed and shown on the row.
        assertEquals("Call me back", Prefs(Host.app).missedMessage); text("Call me back")
        // Added after the first sync, so only the manual sync can bring it in.
        phone.call("+919800000043", "Chitra", 2, now - 60_000, 30)
        click("Sync call log now")
        assertEquals(3, db.allCalls().size); assertTrue(texts().any { it.endsWith(" · 3 calls stored") })
        // work hours on: yesterday's 07:00 call no longer counts in Analytics
        click("Count only work hours")
        assertTrue(Prefs(Host.app).workHoursOnly)
        // Sets the period directly instead of through the popup.
        tab("Analytics"); (a.screen(TAB_ANALYTICS) as AnalyticsScreen).setPeriod(Period.YESTERDAY)
        // Yesterday's 10:00 call still counts while the 07:00 call does not, leaving 1.
        assertEquals("1", (text("Total Calls").parent.parent as View).texts()[1])
        tab("More"); click("Theme"); pick(1)
        // The theme is both stored in Prefs and applied as the default night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, Prefs(Host.app).nightMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
}
