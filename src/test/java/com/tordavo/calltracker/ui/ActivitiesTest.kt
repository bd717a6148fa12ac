/*
 * Drives the client page, call notes, list editors, hidden calls and call picker through
 * Robolectric. Each test seeds Db directly, opens an activity, and finds buttons, fields and rows
 * by their visible text under the window's decor view. Dialogs are answered through ShadowDialog's
 * latest dialog. Every tap that can post work is followed by Host.settle() before anything is
 * asserted. Host.reset() runs after each test, and the checks cover both what the screen shows and
 * what Db stores.
 */
package com.tordavo.calltracker.ui

import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.tordavo.calltracker.Host
import com.tordavo.calltracker.Host.views
import com.tordavo.calltracker.data.CallMeta
import com.tordavo.calltracker.data.Db
import com.tordavo.calltracker.data.Prefs
import com.tordavo.calltracker.model.CallRecord
import com.tordavo.calltracker.model.LeadInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.ZoneId

/** J11–J15: client page, call notes, list editors, hidden calls, pick a call. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class ActivitiesTest {
    /**
     * A getter, not a stored property, so every use calls Db.get(Host.app) afresh.
     */
    private val db get() = Db.get(Host.app)

    /**
     * Runs after every test, pass or fail, so calls, leads and prefs seeded by one test do not
     * reach the next.
     */
    @After fun after() = Host.reset()

    /**
     * Builds the record with id 0, then reads the stored id back by matching the number. single()
     * throws if two calls share a number, so each test gives every call its own number. With
     * minAgo 60 the call starts 3,600,000 ms before now.
     */
    private fun add(number: String, name: String, minAgo: Long = 60, dur: Long = 120): Long {
        db.insertCalls(listOf(CallRecord(0, number, name, 1, System.currentTimeMillis() - minAgo * 60_000, dur)))
        return db.allCalls(true).single { it.number == number }.id
    }
    /**
     * setup() takes the activity through create, start and resume; settle then lets its first work
     * finish. The controller is returned so a test can later pause, stop and restart the same
     * activity.
     */
    private fun <A : Activity> start(cls: Class<A>, i: Intent = Intent(Host.app, cls)) =
        Robolectric.buildActivity(cls, i).setup().also { Host.settle() }
    /**
     * Same as start, but for tests that only need the activity and never drive its lifecycle.
     */
    private fun <A : Activity> open(cls: Class<A>, i: Intent = Intent(Host.app, cls)): A = start(cls, i).get()

    private fun root(a: Activity) = a.window.decorView
    /**
     * first() throws NoSuchElementException when no TextView matches, so a bare find call also
     * asserts that the text is on screen.
     */
    private fun Activity.find(p: (String) -> Boolean) = views(root(this)).first { it is TextView && p(it.text.toString()) }
    /**
     * Matches Buttons only and on the whole text, so a label such as "Save" cannot hit a TextView
     * that merely contains it.
     */
    private fun Activity.button(text: String) = views(root(this)).first { it is Button && it.text.toString() == text }
    /**
     * Matches the TextInputLayout hint by prefix, so a longer hint still matches. The !! fails
     * loudly if the layout holds no EditText.
     */
    private fun Activity.field(hint: String) =
        views(root(this)).filterIsInstance<TextInputLayout>().first { it.hint.toString().startsWith(hint) }.editText!!
    /** The list row (hbox) holding the text: children are text column, [edit icon], delete icon. */
    private fun Activity.row(text: String) = find { it == text }.parent.parent as ViewGroup

    /**
     * Presses the positive button of whatever dialog opened last.
     */
    private fun ok() {
        // Date and time pickers are framework AlertDialog subclasses, while the other dialogs are
        // AppCompat ones. Any other dialog type fails the cast in the else branch.
        when (val d = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> d.getButton(BUTTON_POSITIVE)
            else -> (d as androidx.appcompat.app.AlertDialog).getButton(BUTTON_POSITIVE)
        }.performClick()
        Host.settle()
    }
    /** Fills the latest dialog's text boxes in order and presses its positive button. */
    private fun prompt(vararg texts: String) {
        // zip stops at the shorter side. Extra text boxes keep their contents and extra texts are
        // dropped, and boxes are filled in the order views() walks them.
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>()
            .zip(texts.asSequence()).forEach { (e, t) -> e.setText(t) }
        ok()
    }

    /**
     * The page is opened with "09812345678" while the call is stored as "+919812345678". The
     * expected lead is keyed "9812345678" and keeps the typed form as its second field.
     */
    @Test fun clientPageSavesLeadWithReminderOpensCallNotesAndMarksPersonal() {
        val id = add("+919812345678", "Ravi K")
        val page = start(ClientActivity::class.java, ClientActivity.intent(Host.app, "09812345678"))
        val a = page.get()
        a.button("Hot").performClick()
        a.field("Contact name / label").setText("Ravi")
        a.button("Set follow-up reminder").performClick(); Host.settle()
        // Two days ahead keeps the reminder in the future whatever time the test runs.
        val day = LocalDate.now().plusDays(2)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(day.year, day.monthValue - 1, day.dayOfMonth); ok()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(10, 30); ok()
        // Builds the expected trigger in epoch ms in the system zone, which is the same zone the
        // pickers' values are read in.
        val at = day.atTime(10, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        a.button("Save").performClick(); Host.settle()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(LeadInfo("9812345678", "09812345678", "Ravi", "Hot", followUpAt = at), db.lead("9812345678"))
        // Saving the lead also schedules an alarm at exactly the chosen time.
        assertEquals(at, shadowOf(Host.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.triggerAtTime)
        // a history row opens that call's notes
        (a.find { it.startsWith("Incoming · ") }.parent.parent as View).performClick()
        // Robolectric does not start the activity; it records the intent, and nextStartedActivity
        // returns it.
        val notes = shadowOf(a).nextStartedActivity
        assertEquals(CallEditActivity::class.java.name, notes.component!!.className)
        assertEquals(id, notes.getLongExtra("id", -1))
        // an outcome saved there shows on the page on return, with the lead's fields reloaded
        page.pause().stop()
        // Replays the recorded intent in its own activity while the client page sits stopped, as
        // if the user had gone to it.
        open(CallEditActivity::class.java, notes).apply { button("Interested").performClick(); button("Save").performClick() }
        // The restart path must reload both the call outcome and the lead fields, which the next
        // two lines check.
        page.restart().start().resume(); Host.settle()
        a.find { it == "Interested" }
        assertEquals("Ravi", a.field("Contact name / label").text.toString())
        // menu: Mark as personal number, after confirming; a number without a label is stored without one
        a.toolbar.menu.performIdentifierAction(0, 0); ok()
        // Confirming "Mark as personal number" closes the client page.
        assertTrue(a.isFinishing)
        // This number has no call and no lead, so it is stored with a null label.
        open(ClientActivity::class.java, ClientActivity.intent(Host.app, "9800000010")).toolbar.menu.performIdentifierAction(0, 0); ok()
        // Expects the newer entry first, and the earlier one stored with the number exactly as it
        // was passed in the intent.
        assertEquals(listOf("9800000010" to null, "09812345678" to "Ravi"), db.excluded())
    }

    @Test fun callNotesSaveOutcomeNoteAndSyncFormatDuration() {
        // Presumably what makes the Duration button editable. The test relies on it being set
        // before the activity opens.
        Prefs(Host.app).editMode = true
        val id = add("+919800000001", "Asha", dur = 120)
        val a = open(CallEditActivity::class.java, CallEditActivity.intent(Host.app, id))
        a.button("Interested").performClick()
        a.field("e.g. wants").setText("visit Sunday")
        a.button("Duration").performClick(); Host.settle()
        // The two boxes take minutes then seconds: 3 × 60 + 5 = 185 s, shown as "3m 5s ✎" and
        // saved as editDuration 185.
        prompt("3", "5")
        a.find { it == "3m 5s ✎" }
        a.button("Save").performClick(); Host.settle()
        assertEquals(CallMeta(id, "Interested", "visit Sunday", editDuration = 185), db.meta(id))
        // allCalls reports the edited 185 s in place of the phone's 120 s.
        assertEquals(185L, db.allCalls().single().durationSec)
        assertTrue(a.isFinishing)
        // reopened it says so, and Reset Sync Format brings back the phone's record
        val b = open(CallEditActivity::class.java, CallEditActivity.intent(Host.app, id))
        b.find { it.startsWith("✎ Sync Format applied in this app. Phone's record: Incoming") }
        b.button("Reset Sync Format").performClick(); Host.settle()
        // After the reset the phone's 120 s is back and the call is no longer flagged as edited.
        assertEquals(120L, db.call(id)!!.durationSec)
        assertFalse(db.call(id)!!.edited)
    }

    @Test fun listsAddRenameCarriedOntoLeadsAndOutcomesDeleteAfterConfirming() {
        val id = add("+919800000002", "Bala")
        db.saveLead(LeadInfo("9800000002", tag = "Hot")); db.setOutcome(listOf(id), "Interested")
        val t = open(ListEditorActivity::class.java, ListEditorActivity.intent(Host.app, ListEditorActivity.TAGS))
        // Row children are text column, edit icon, delete icon, so child 1 renames "Hot" to "Hot
        // lead".
        t.row("Hot").getChildAt(1).performClick(); prompt("Hot lead")
        // Child 2 is delete. The next line checks that "Cold" survives until the confirm dialog is
        // accepted.
        t.row("Cold").getChildAt(2).performClick(); Host.settle()
        assertTrue("Cold" in db.list("tag")); ok()
        t.button("Add").performClick(); prompt("Revisit")
        // The renamed tag keeps its position, "Cold" is gone and "Revisit" is appended at the end.
        assertEquals(listOf("Hot lead", "Warm", "Site visit done", "Booked", "Not interested", "Revisit"), db.list("tag"))
        // Renaming a tag also rewrites leads that carry the old name.
        assertEquals("Hot lead", db.lead("9800000002").tag)
        val o = open(ListEditorActivity::class.java, ListEditorActivity.intent(Host.app, ListEditorActivity.OUTCOMES))
        // The outcome rename reaches both the list's first entry and the call's saved disposition.
        o.row("Interested").getChildAt(1).performClick(); prompt("Keen")
        assertEquals("Keen", db.list("outcome")[0])
        assertEquals("Keen", db.meta(id).disposition)
        val p = open(ListEditorActivity::class.java, ListEditorActivity.intent(Host.app, ListEditorActivity.EXCLUDED))
        // The two boxes are number then label.
        p.button("Add personal number").performClick(); prompt("9800000009", "Mom")
        assertEquals(listOf("9800000009" to "Mom"), db.excluded())
        // Personal-number rows have no edit icon, so child 1 here is delete.
        p.row("Mom").getChildAt(1).performClick(); ok()
        assertEquals(emptyList<Any>(), db.excluded())
    }

    @Test fun hiddenCallsUnhideOneThenAll() {
        // Calls are 10, 20 and 30 minutes old, so ids[0] is the newest.
        val ids = listOf(add("+919800000003", "A", 10), add("+919800000004", "B", 20), add("+919800000005", "C", 30))
        db.setHidden(ids, true)
        val a = open(HiddenCallsActivity::class.java)
        // The first Unhide button found belongs to ids[0], so the test expects the newest hidden
        // call at the top.
        a.button("Unhide").performClick(); Host.settle()
        assertEquals(listOf(ids[0]), db.allCalls().map { it.id })
        // The label counts the two calls still hidden.
        a.button("Unhide all (2)").performClick(); Host.settle()
        assertEquals(ids.toSet(), db.allCalls().map { it.id }.toSet())
        a.find { it == "No hidden calls" }
    }

    @Test fun pickCallSearchNarrowsListAndRowOpensCallNotes() {
        // Asha is 60 minutes old, Bala 90 and Chitra 120.
        add("+919811111111", "Asha"); val bala = add("+919822222222", "Bala", 90)
        db.saveMeta(CallMeta(add("+919833333333", "Chitra", 120), editDuration = 60))
        val a = open(PickCallActivity::class.java)
        val rv = views(root(a)).filterIsInstance<RecyclerView>().single()
        // Robolectric does not lay views out by itself. Measuring and laying out the root at its
        // own size makes the RecyclerView bind rows for its current data, and only bound rows are
        // children.
        fun rows(): List<View> {
            val r = root(a)
            r.measure(makeMeasureSpec(r.width, EXACTLY), makeMeasureSpec(r.height, EXACTLY)); r.layout(0, 0, r.width, r.height)
            return (0 until rv.childCount).map { rv.getChildAt(it) }
        }
        // only the call changed in Sync Format carries the mark
        assertEquals(listOf("Chitra ✎"), rows().flatMap { views(it) }.filterIsInstance<TextView>().map { it.text.toString() }.filter { "✎" in it })
        // "bal" matches Bala only, so exactly one row must remain.
        a.field("Search name or number").setText("bal")
        val shown = rows().single()
        assertTrue(views(shown).any { it is TextView && it.text.toString() == "Bala" })
        // A row tap in the picker goes straight to call notes, carrying that call's id.
        shown.performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(CallEditActivity::class.java.name, i.component!!.className)
        assertEquals(bala, i.getLongExtra("id", -1))
    }
}
