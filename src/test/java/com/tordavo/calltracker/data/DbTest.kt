/*
 * Checks Db's rules directly against the Robolectric application. Each test inserts CallRecords
 * with id 0 through rec. idOf then finds the ids the store assigned by looking up each call's
 * timestamp. Later writes (names, SIMs, meta edits, hidden flags, leads, lists and exclusions) are
 * checked for how they layer over the stored rows without overwriting other columns. after resets
 * the store, so every test starts from an empty Db.
 */
package com.tordavo.calltracker.data

import com.tordavo.calltracker.Host
import com.tordavo.calltracker.model.CallRecord
import com.tordavo.calltracker.model.LeadInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store's rules: dedupe, names and SIMs, edits and reset, hidden, outcome / tag upserts, lists, exclusions. */
@RunWith(RobolectricTestRunner::class)
class DbTest {
    /**
     * Fetched per test instance. After the previous test's reset, this is a fresh, empty store.
     */
    private val db = Db.get(Host.app)

    @After fun reset() = Host.reset()

    /**
     * Id 0 leaves the id to the store. The edited flag is false, as fetched calls are.
     */
    private fun rec(number: String, type: Int, ts: Long, dur: Long = 0, name: String? = null, sim: Int = 0) =
        CallRecord(0, number, name, type, ts, dur, false, sim)

    /**
     * includeHidden finds rows after they are hidden. single throws if two calls share the time,
     * so callers of idOf keep times distinct.
     */
    private fun idOf(ts: Long) = db.allCalls(includeHidden = true).single { it.timestamp == ts }.id

    @Test fun insertDedupesOnTimeNumberAndTypeThenFillsNamesAndSimsOnlyWhereEmpty() {
        // An empty store reports 0 as the last call time.
        assertEquals(0L, db.lastCallTs())
        // "+91 98765 43210" and "9876543210" are different raw strings. Both are inserted because
        // their types or times differ.
        val first = listOf(rec("+91 98765 43210", 1, 1000, 30), rec("9876543210", 3, 2000, sim = 2), rec("555", 2, 3000, name = "Kept"))
        assertEquals(3, db.insertCalls(first))
        // The same calls fetched again, one with another format of the same number: nothing new.
        assertEquals(1, db.insertCalls(first + rec("09876543210", 1, 1000, 30) + rec("9876543210", 2, 1000)))
        assertEquals(3000L, db.lastCallTs())
        // The 1000 rows had no name and get "Asha". "555" already had "Kept", so its new name is
        // ignored.
        db.updateNames(mapOf("9876543210" to "Asha", "555" to "Other"))
        // The SIM is filled only where it was 0. The 2000 row was stored with SIM 2 and keeps it.
        db.updateSims(listOf(rec("9876543210", 1, 1000, sim = 1), rec("9876543210", 3, 2000, sim = 1)))
        val calls = db.allCalls().associateBy { it.timestamp to it.type }
        assertEquals("Asha", calls[1000L to 1]?.name); assertEquals("Kept", calls[3000L to 2]?.name)
        assertEquals(1, calls[1000L to 1]?.sim); assertEquals(2, calls[2000L to 3]?.sim)
        // Newest first. Both rows at 1000 remain, since they differ in type.
        assertEquals(listOf(3000L, 2000L, 1000L, 1000L), db.allCalls().map { it.timestamp })
    }

    @Test fun editsOverrideTheCallUntilResetAndKeepTheOriginal() {
        db.insertCalls(listOf(rec("9000000001", 3, 1000), rec("9000000002", 1, 2000, 10)))
        val a = idOf(1000); val b = idOf(2000)
        // The edit fields override time, duration and type without touching the stored row.
        db.saveMeta(CallMeta(a, "Interested", "ring back", editTs = 5000, editDuration = 75, editType = 2))
        db.saveMeta(CallMeta(b, editDuration = 20))
        val edited = db.call(a)!!
        // call returns the edited values: type 2, time 5000 and 75 s replace the stored type 3,
        // time 1000 and 0 s.
        assertTrue(edited.edited); assertEquals(2, edited.type); assertEquals(5000L, edited.timestamp); assertEquals(75L, edited.durationSec)
        // Edited time decides the order; the original row is untouched.
        assertEquals(listOf(a, b), db.allCalls().map { it.id })
        // originals returns the stored row as inserted, keyed by id.
        assertEquals(CallRecord(a, "9000000001", null, 3, 1000, 0), db.originals(listOf(a, b))[a])
        // A call with only a duration edit also counts as edited.
        assertEquals(2, db.editedCount())
        db.resetEdits(listOf(a))
        // resetEdits clears only the edit fields. The outcome saved alongside them survives.
        assertFalse(db.call(a)!!.edited); assertEquals("Interested", db.meta(a).disposition)
        assertEquals(1, db.editedCount())
        // With no ids, every edit is reset, and b's stored 10 s shows again.
        db.resetEdits()
        assertEquals(0, db.editedCount()); assertEquals(10L, db.call(b)!!.durationSec)
    }

    @Test fun hiddenAndOutcomeUpsertsKeepTheOtherColumns() {
        db.insertCalls(listOf(rec("9000000001", 1, 1000, 5), rec("9000000002", 1, 2000, 5)))
        val a = idOf(1000); val b = idOf(2000)
        db.saveMeta(CallMeta(a, note = "keep me", editDuration = 9))
        // Hiding writes the flag into the same meta row, leaving the note and the edit in place.
        db.setHidden(listOf(a, b), true)
        assertEquals(emptyList<CallRecord>(), db.allCalls())
        // Hidden calls are also listed newest first: 2000 before 1000.
        assertEquals(listOf(b, a), db.hiddenCalls().map { it.id })
        assertEquals("keep me", db.meta(a).note); assertEquals(9L, db.meta(a).editDuration)
        db.setOutcome(listOf(a), "Booked")
        db.setHidden(listOf(a), false)
        // Setting the outcome and unhiding each changed only their own column. The note and the 9
        // s edit are intact.
        assertEquals(CallMeta(a, "Booked", "keep me", false, null, 9, null), db.meta(a))
        assertEquals(listOf(a), db.allCalls().map { it.id })
        // b appears too, because hiding it created a meta row for it.
        assertEquals(setOf(a, b), db.allMeta().keys)
    }

    @Test fun leadsTagsAndLabels() {
        db.insertCalls(listOf(rec("+919000000001", 1, 1000, 5, name = "Log name")))
        // An unknown number gives a lead with only the number set, not null.
        assertEquals(LeadInfo("9000000001"), db.lead("9000000001"))
        // Keys are normalized numbers and values are display forms. A lead is created even for a
        // number with no calls.
        db.setTag(mapOf("9000000001" to "+919000000001", "9000000002" to "9000000002"), "Hot")
        db.saveLead(db.lead("9000000001").copy(name = "Label", followUpAt = 7000))
        // Re-tagging keeps the stored display form and the label and follow-up saved at 410.
        db.setTag(mapOf("9000000001" to "other display"), "Warm")
        val lead = db.lead("9000000001")
        assertEquals(LeadInfo("9000000001", "+919000000001", "Label", "Warm", null, null, 7000), lead)
        assertEquals("Hot", db.allLeads()["9000000002"]?.tag)
        // A lead label names the number's calls; an empty label falls back to the log's name.
        assertEquals("Label", db.allCalls().single().name)
        db.saveLead(lead.copy(name = ""))
        // Clearing the label brings back the call log's own name.
        assertEquals("Log name", db.allCalls().single().name)
        db.renameTag("Hot", "Very hot")
        // Only leads carrying the old tag are renamed.
        assertEquals("Very hot", db.lead("9000000002").tag); assertEquals("Warm", db.lead("9000000001").tag)
    }

    @Test fun listsKeepOrderDropRepeatsAndRenameOutcomesOnCalls() {
        // Lists never saved return the defaults.
        assertEquals(Db.DEFAULT_TAGS, db.list("tag")); assertEquals(Db.DEFAULT_OUTCOMES, db.list("outcome"))
        db.saveList("tag", listOf("B", "A", "B", "C"))
        // Repeats are dropped, keeping the first position. Saving one list leaves the other
        // untouched.
        assertEquals(listOf("B", "A", "C"), db.list("tag")); assertEquals(Db.DEFAULT_OUTCOMES, db.list("outcome"))
        db.insertCalls(listOf(rec("9000000001", 1, 1000, 5)))
        db.setOutcome(listOf(idOf(1000)), "Negotiation")
        db.renameOutcome("Negotiation", "Deal talk")
        // Renaming an outcome also rewrites the stored outcome on calls that used it.
        assertEquals("Deal talk", db.meta(idOf(1000)).disposition)
    }

    @Test fun excludedNumbersAreKeyedOnTheNormalizedNumber() {
        db.addExcluded("+91 98765 43210", "Home")
        // Same normalized number as the line above, so this replaces that entry's raw form and
        // label.
        db.addExcluded("09876543210", "Wife")
        db.addExcluded("12345", null)
        assertEquals(setOf("9876543210", "12345"), db.excludedNorms())
        // One entry per normalized number, holding the last raw form added. The later-added
        // "12345" is listed first.
        assertEquals(listOf(Pair("12345", null), Pair("09876543210", "Wife")), db.excluded())
        // Removal is by the normalized number.
        db.removeExcluded("9876543210")
        assertEquals(setOf("12345"), db.excludedNorms())
        // An unknown id gives null.
        assertNull(db.call(42))
    }
}
