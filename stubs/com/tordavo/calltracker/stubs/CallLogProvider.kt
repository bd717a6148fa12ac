// Stand-in for Android's call log provider (CallLog.Calls, authority "call_log"), which Robolectric lacks.
// It answers CallLogSync's query (columns, "date >= ?" selection, "date ASC" order) from an in-memory SQLite
// table; PhoneBook.load fills it from a CSV file (see README).
package com.tordavo.calltracker.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class CallLogProvider : ReadOnlyProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, " +
            "date INTEGER, duration INTEGER, subscription_id TEXT)")
        return true
    }

    /** One call-log row, as the phone would have written it. */
    fun add(number: String, name: String?, type: Int, date: Long, duration: Long, subscriptionId: String?) {
        db.insert("calls", null, ContentValues().apply {
            put("number", number); put("name", name); put("type", type); put("date", date)
            put("duration", duration); put("subscription_id", subscriptionId)
        })
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor =
        db.query("calls", projection, selection, selectionArgs, null, null, sortOrder)
}

/** The provider calls these stand-ins do not serve: the app only reads. */
abstract class ReadOnlyProvider : ContentProvider() {
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
}
