/*
 * Keeps a local SQLite cache of call-log rows and layers the user's annotations on top of them.
 * insertCalls fills the calls table and skips duplicates by timestamp, normalized number and type.
 * Each read joins calls to leads by normalized number and to call_meta by call id. Through that
 * join a lead's label replaces the stored name, and any recorded edit replaces the type, time or
 * duration. Metadata and leads are written as whole-row upserts, or through insert-then-update
 * pairs that change one column. Callers reach the single shared instance through get().
 */
package com.tordavo.calltracker.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.tordavo.calltracker.model.CallRecord
import com.tordavo.calltracker.model.LeadInfo
import com.tordavo.calltracker.model.Phone

/**
 * Local SQLite store for cached calls, per-call metadata (dispositions, notes, hidden flags, edits),
 * lead info, saved tag/outcome lists and excluded numbers.
 */
class Db private constructor(ctx: Context) : SQLiteOpenHelper(ctx, "crs_calltracker.db", null, 2) {

    /**
     * Runs only when the database file is first created, and also seeds the lists table with the
     * default tags and outcomes.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // UNIQUE(ts, norm, type) is what lets INSERT OR IGNORE in insertCalls drop a refetched
        // call, even when its display number is formatted differently but normalizes the same.
        db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT NOT NULL, norm TEXT NOT NULL,\n" +
            "            name TEXT, type INTEGER NOT NULL, ts INTEGER NOT NULL, duration INTEGER NOT NULL, sim INTEGER NOT NULL DEFAULT 0, UNIQUE(ts, norm, type))")
        // The ts index serves MAX(ts) and the time ordering, and the norm index serves the leads
        // join and the name and SIM updates.
        db.execSQL("CREATE INDEX calls_ts ON calls(ts)"); db.execSQL("CREATE INDEX calls_norm ON calls(norm)")
        // One row per call at most; a NULL edit column means that field was not edited.
        db.execSQL("CREATE TABLE call_meta(call_id INTEGER PRIMARY KEY, disposition TEXT, note TEXT, hidden INTEGER NOT NULL DEFAULT 0, edit_ts INTEGER, edit_duration INTEGER, edit_type INTEGER)")
        db.execSQL("CREATE TABLE leads(norm TEXT PRIMARY KEY, number TEXT, label TEXT, tag TEXT, project TEXT, notes TEXT,\n" +
            "            followup INTEGER, updated INTEGER)")
        db.execSQL("CREATE TABLE lists(kind TEXT NOT NULL, name TEXT NOT NULL, pos INTEGER NOT NULL, PRIMARY KEY(kind, name))")
        db.execSQL("CREATE TABLE excluded(norm TEXT PRIMARY KEY, number TEXT NOT NULL, label TEXT)")
        // pos keeps the seeded order, which list() sorts by.
        DEFAULT_TAGS.forEachIndexed { i, t -> db.insert("lists", null, ContentValues().apply { put("kind", "tag"); put("name", t); put("pos", i) }) }
        DEFAULT_OUTCOMES.forEachIndexed { i, t -> db.insert("lists", null, ContentValues().apply { put("kind", "outcome"); put("name", t); put("pos", i) }) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The only migration step: existing rows get sim 0, which updateSims treats as unknown and
        // may fill later.
        if (oldVersion < 2) db.execSQL("ALTER TABLE calls ADD COLUMN sim INTEGER NOT NULL DEFAULT 0")
    }

    // ---- call log ----
    /** Insert fetched rows; returns number newly added. UNIQUE(ts, norm, type) dedupes. */
    fun insertCalls(list: List<CallRecord>): Int {
        // added counts only the rows that were actually inserted.
        val d = writableDatabase; var added = 0
        // The whole batch runs in one transaction, so a failure part way through leaves none of
        // the list stored.
        d.beginTransaction()
        try {
            // The statement is compiled once and rebound for each record.
            d.compileStatement("INSERT OR IGNORE INTO calls(number, norm, name, type, ts, duration, sim) VALUES(?,?,?,?,?,?,?)").use { st -> for (r in list) {
                st.clearBindings()
                st.bindString(1, r.number); st.bindString(2, r.norm)
                // Blank names are stored as NULL, so updateNames can later fill them in.
                if (r.name.isNullOrBlank()) st.bindNull(3) else st.bindString(3, r.name)
                st.bindLong(4, r.type.toLong()); st.bindLong(5, r.timestamp)
                st.bindLong(6, r.durationSec); st.bindLong(7, r.sim.toLong())
                // executeInsert returns -1 when OR IGNORE skipped a duplicate. For example, a list
                // of 5 with 2 already cached returns 3.
                if (st.executeInsert() != -1L) added++
            } }
            d.setTransactionSuccessful()
        } finally { d.endTransaction() }
        return added
    }

    /**
     * Returns 0 only when the cursor has no row; the value read is the raw stored ts, not an
     * edited one.
     */
    fun lastCallTs(): Long = readableDatabase.rawQuery("SELECT MAX(ts) FROM calls", null).use { c ->
        if (c.moveToFirst()) c.getLong(0) else 0L
    }

    fun allCalls(includeHidden: Boolean = false): List<CallRecord> {
        // COALESCE makes calls that have no call_meta row count as visible.
        val where = if (includeHidden) "" else "WHERE COALESCE(m.hidden,0) = 0"
        // ORDER BY 5 refers to the fifth selected column, the effective timestamp, so an edited
        // call sorts by its edited time.
        val sql = "$SEL\n" +
            "            FROM calls c LEFT JOIN leads l ON l.norm = c.norm LEFT JOIN call_meta m ON m.call_id = c._id\n" +
            "            $where ORDER BY 5 DESC"
        return readableDatabase.rawQuery(sql, null).use { c ->
            val out = ArrayList<CallRecord>(c.count)
            // Column positions follow SEL: 6 is the edited flag and 7 is the SIM slot.
            while (c.moveToNext()) out += CallRecord(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getLong(4), c.getLong(5), c.getInt(6) == 1, c.getInt(7))
            out
        }
    }

    fun hiddenCalls(): List<CallRecord> {
        // Uses an inner join with call_meta because a call can only be hidden through a meta row.
        val sql = "$SEL FROM calls c\n" +
            "           JOIN call_meta m ON m.call_id = c._id LEFT JOIN leads l ON l.norm = c.norm WHERE m.hidden = 1 ORDER BY 5 DESC"
        return readableDatabase.rawQuery(sql, null).use { c ->
            val out = ArrayList<CallRecord>()
            while (c.moveToNext()) out += CallRecord(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getLong(4), c.getLong(5), c.getInt(6) == 1, c.getInt(7))
            out
        }
    }

    /**
     * Returns the call as it is displayed, with edits and lead label applied, whether or not it is
     * hidden; returns null for an unknown id.
     */
    fun call(id: Long): CallRecord? {
        val sql = "$SEL FROM calls c LEFT JOIN leads l ON l.norm=c.norm LEFT JOIN call_meta m ON m.call_id=c._id WHERE c._id=?"
        return readableDatabase.rawQuery(sql, arrayOf(id.toString())).use { c ->
            if (c.moveToFirst()) CallRecord(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getLong(4), c.getLong(5), c.getInt(6) == 1, c.getInt(7)) else null
        }
    }

    // ---- leads ----
    fun lead(norm: String): LeadInfo = readableDatabase.rawQuery(
        "SELECT number, label, tag, project, notes, followup FROM leads WHERE norm=?", arrayOf(norm)
    ).use { c ->
        if (c.moveToFirst()) LeadInfo(norm, c.getString(0) ?: "", c.getString(1), c.getString(2), c.getString(3), c.getString(4),
            if (c.isNull(5)) null else c.getLong(5)) else LeadInfo(norm)
    }

    fun allLeads(): Map<String, LeadInfo> = readableDatabase.rawQuery(
        "SELECT norm, number, label, tag, project, notes, followup FROM leads", null
    ).use { c ->
        val map = HashMap<String, LeadInfo>()
        // Keyed by normalized number; a NULL stored number becomes an empty string.
        while (c.moveToNext()) map[c.getString(0)] = LeadInfo(c.getString(0), c.getString(1) ?: "", c.getString(2),
            c.getString(3), c.getString(4), c.getString(5), if (c.isNull(6)) null else c.getLong(6))
        map
    }

    /**
     * CONFLICT_REPLACE rewrites the whole row, so every field must come from l. Callers that
     * change one field should load the lead first, as setTag does.
     */
    fun saveLead(l: LeadInfo) {
        val cv = ContentValues().apply {
            // LeadInfo.name is stored in the label column, which SEL prefers over the call's own
            // name when it is not empty.
            put("norm", l.norm); put("number", l.number); put("label", l.name); put("tag", l.tag)
            put("project", l.project); put("notes", l.notes)
            if (l.followUpAt == null) putNull("followup") else put("followup", l.followUpAt)
            put("updated", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("leads", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Fill in names on cached calls that have none, keyed by normalized number. */
    fun updateNames(names: Map<String, String>) {
        // Returns early so an empty map opens no transaction.
        if (names.isEmpty()) return
        val d = writableDatabase
        d.beginTransaction()
        try {
            for ((norm, name) in names) {
                // Only fills calls with no name; existing names are left alone.
                d.execSQL("UPDATE calls SET name=? WHERE norm=? AND (name IS NULL OR name='')", arrayOf(name, norm))
            }
            d.setTransactionSuccessful()
        } finally { d.endTransaction() }
    }

    // ---- call meta ----
    fun meta(id: Long): CallMeta = readableDatabase.rawQuery(
        "SELECT call_id, disposition, note, hidden, edit_ts, edit_duration, edit_type FROM call_meta WHERE call_id=?", arrayOf(id.toString())
    ).use { if (it.moveToFirst()) readMeta(it) else CallMeta(id) }

    fun allMeta(): Map<Long, CallMeta> = readableDatabase.rawQuery(
        "SELECT call_id, disposition, note, hidden, edit_ts, edit_duration, edit_type FROM call_meta", null
    ).use { c -> val m = HashMap<Long, CallMeta>(); while (c.moveToNext()) { val cm = readMeta(c); m[cm.callId] = cm }; m }

    /**
     * Expects the column order used by meta() and allMeta(), and keeps NULL edit fields as null.
     */
    private fun readMeta(c: Cursor): CallMeta = CallMeta(
        c.getLong(0), c.getString(1), c.getString(2), c.getInt(3) == 1,
        if (c.isNull(4)) null else c.getLong(4),
        if (c.isNull(5)) null else c.getLong(5),
        if (c.isNull(6)) null else c.getInt(6)
    )

    /**
     * Replaces the whole meta row, so the hidden flag, disposition, note and edit fields all take
     * m's values.
     */
    fun saveMeta(m: CallMeta) {
        writableDatabase.insertWithOnConflict("call_meta", null, ContentValues().apply {
            put("call_id", m.callId); put("disposition", m.disposition); put("note", m.note)
            put("hidden", if (m.hidden) 1 else 0)
            if (m.editTs == null) putNull("edit_ts") else put("edit_ts", m.editTs)
            if (m.editDuration == null) putNull("edit_duration") else put("edit_duration", m.editDuration)
            if (m.editType == null) putNull("edit_type") else put("edit_type", m.editType)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun setHidden(ids: Collection<Long>, hidden: Boolean) {
        val d = writableDatabase; d.beginTransaction()
        try {
            for (id in ids) {
                // Creates a default row only if none exists, so the update below changes hidden
                // alone and keeps the disposition, note and edits.
                d.execSQL("INSERT OR IGNORE INTO call_meta(call_id, hidden) VALUES(?, 0)", arrayOf(id))
                d.execSQL("UPDATE call_meta SET hidden=? WHERE call_id=?", arrayOf(if (hidden) 1L else 0L, id))
            }
            d.setTransactionSuccessful()
        } finally { d.endTransaction() }
    }

    /**
     * Uses the same insert-then-update pattern as setHidden; a null disposition clears the outcome
     * while the other fields stay.
     */
    fun setOutcome(ids: Collection<Long>, disposition: String?) {
        val d = writableDatabase; d.beginTransaction()
        try {
            for (id in ids) {
                d.execSQL("INSERT OR IGNORE INTO call_meta(call_id, hidden) VALUES(?, 0)", arrayOf(id))
                d.execSQL("UPDATE call_meta SET disposition=? WHERE call_id=?", arrayOf(disposition, id))
            }
            d.setTransactionSuccessful()
        } finally { d.endTransaction() }
    }

    /** Set the tag on numbers' leads, creating the lead row if needed. numbers: norm -> display number. */
    fun setTag(numbers: Map<String, String>, tag: String?) {
        // Loads each lead so that saveLead's full-row replace keeps its other fields. The map's
        // number is used only when no number is stored yet. Each lead is written separately,
        // outside any shared transaction.
        for ((norm, num) in numbers) {
            val l = lead(norm)
            saveLead(l.copy(number = l.number.ifEmpty { num }, tag = tag))
        }
    }

    // ---- edited calls ----
    /** Drop recorded edits (fields -> null, hidden untouched) so the original shows again. [ids] null = all. */
    fun resetEdits(ids: Collection<Long>? = null) {
        // With a null id the update runs without a WHERE and clears edits on every row. The hidden
        // flag, disposition and note are never touched.
        fun r(id: Long?) = writableDatabase.execSQL(
            "UPDATE call_meta SET edit_ts=NULL, edit_duration=NULL, edit_type=NULL" +
                if (id == null) "" else " WHERE call_id=?", if (id == null) emptyArray() else arrayOf(id))
        // Per-id updates run one by one, with no enclosing transaction.
        if (ids == null) r(null) else ids.forEach { r(it) }
    }

    /**
     * Reads the raw calls row and bypasses call_meta and leads, so it shows the values as fetched
     * and the stored name.
     */
    fun originalCall(id: Long): CallRecord? = readableDatabase.rawQuery(
        "SELECT _id, number, name, type, ts, duration FROM calls WHERE _id=?", arrayOf(id.toString())
    ).use { c -> if (c.moveToFirst()) CallRecord(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getLong(4), c.getLong(5)) else null }

    /**
     * Ids with no calls row are dropped from the result.
     */
    fun originals(ids: Collection<Long>): Map<Long, CallRecord> =
        ids.mapNotNull { originalCall(it) }.associateBy { it.id }

    /**
     * Counts meta rows with any edit field set, which is the same test SEL uses for its edited
     * flag.
     */
    fun editedCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM call_meta WHERE edit_ts IS NOT NULL OR edit_duration IS NOT NULL OR edit_type IS NOT NULL", null
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    // ---- excluded numbers ----
    fun excludedNorms(): Set<String> = readableDatabase.rawQuery("SELECT norm FROM excluded", null)
        .use { c -> val s = HashSet<String>(); while (c.moveToNext()) s += c.getString(0); s }

    /**
     * Sorted by label, then number; SQLite puts NULL labels first.
     */
    fun excluded(): List<Pair<String, String?>> = readableDatabase.rawQuery(
        "SELECT number, label FROM excluded ORDER BY label, number", null
    ).use { c -> val out = ArrayList<Pair<String, String?>>(); while (c.moveToNext()) out += Pair(c.getString(0), c.getString(1)); out }

    /**
     * Keyed by normalized number, so adding another spelling of the same number replaces the
     * earlier entry's display form and label.
     */
    fun addExcluded(number: String, label: String?) {
        writableDatabase.insertWithOnConflict("excluded", null, ContentValues().apply {
            put("norm", Phone.normalize(number)); put("number", number); put("label", label)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun removeExcluded(number: String) {
        // Matches on the normalized form, so any formatting of a listed number removes it.
        writableDatabase.delete("excluded", "norm=?", arrayOf(Phone.normalize(number)))
    }

    // ---- settable tags / outcomes ----
    fun list(kind: String): List<String> = readableDatabase.rawQuery(
        "SELECT name FROM lists WHERE kind=? ORDER BY pos", arrayOf(kind)
    ).use { c -> val out = ArrayList<String>(); while (c.moveToNext()) out += c.getString(0); out }

    /**
     * Replaces the whole list for kind inside one transaction. distinct() keeps first occurrences
     * in order, which avoids clashing with PRIMARY KEY(kind, name). For example, [A, B, A, C] is
     * stored as A at 0, B at 1 and C at 2.
     */
    fun saveList(kind: String, items: List<String>) {
        val d = writableDatabase; d.beginTransaction()
        try {
            d.delete("lists", "kind=?", arrayOf(kind))
            items.distinct().forEachIndexed { i, s -> d.insert("lists", null, ContentValues().apply { put("kind", kind); put("name", s); put("pos", i) }) }
            d.setTransactionSuccessful()
        } finally { d.endTransaction() }
    }

    /** Rename a tag on every lead that carries it. */
    fun renameTag(old: String, new: String) {
        // Changes only the tag on leads; the saved tag list in the lists table is not renamed
        // here.
        writableDatabase.execSQL("UPDATE leads SET tag=? WHERE tag=?", arrayOf(new, old))
    }
    fun renameOutcome(old: String, new: String) {
        // Changes every stored disposition that matches old; the saved outcome list is left as it
        // is.
        writableDatabase.execSQL("UPDATE call_meta SET disposition=? WHERE disposition=?", arrayOf(new, old))
    }

    /** Set the SIM slot on cached calls that have none recorded yet. */
    fun updateSims(calls: List<CallRecord>) {
        // A sim of 0 means unknown, so only positive slots are written.
        val real = calls.filter { it.sim > 0 }
        if (real.isEmpty()) return
        val d = writableDatabase; d.beginTransaction()
        try {
            // Matches rows by the dedupe key. The sim=0 condition means a slot that is already
            // recorded is never overwritten.
            d.compileStatement("UPDATE calls SET sim=? WHERE ts=? AND norm=? AND type=? AND sim=0").use { st -> for (c in real) {
                st.clearBindings()
                st.bindLong(1, c.sim.toLong()); st.bindLong(2, c.timestamp); st.bindString(3, c.norm); st.bindLong(4, c.type.toLong())
                st.executeUpdateDelete()
            } }
            d.setTransactionSuccessful()
        } finally { d.endTransaction() }
    }

    companion object {
        /**
         * A lead label wins unless it is NULL or empty. Edited type, ts and duration replace the
         * stored ones. Column 7 is true when any edit field is set.
         */
        private const val SEL = "SELECT c._id, c.number, COALESCE(NULLIF(l.label,''), c.name), COALESCE(m.edit_type, c.type), COALESCE(m.edit_ts, c.ts), COALESCE(m.edit_duration, c.duration), (m.edit_ts IS NOT NULL OR m.edit_duration IS NOT NULL OR m.edit_type IS NOT NULL), c.sim"

        /**
         * Written to the lists table only by onCreate; later changes go through saveList.
         */
        val DEFAULT_TAGS = listOf("Hot", "Warm", "Cold", "Site visit done", "Booked", "Not interested")
        val DEFAULT_OUTCOMES = listOf("Interested", "Call back later", "Not reachable", "Switched off",
            "Site visit fixed", "Negotiation", "Booked", "Not interested", "Wrong number", "Personal")

        /**
         * Volatile lets the unlocked first read in get() see an instance published by another
         * thread.
         */
        @Volatile private var inst: Db? = null
        /**
         * Uses double-checked locking so only one instance is ever built. It holds the application
         * context so that no shorter-lived context is retained.
         */
        fun get(ctx: Context): Db = inst ?: synchronized(this) { inst ?: Db(ctx.applicationContext).also { inst = it } }

        /** Tests only: close and drop the shared instance so the next [get] opens a new one. */
        fun resetForTests() { synchronized(this) { inst?.close(); inst = null } }
    }
}
