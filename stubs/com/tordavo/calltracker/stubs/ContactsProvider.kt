// Stand-in for Android's contacts provider (authority "com.android.contacts"), which Robolectric lacks: only the
// phone lookup that CallLogSync.lookupName uses, ContactsContract.PhoneLookup.CONTENT_FILTER_URI/<number> →
// display_name, matched the way the phone matches numbers (PhoneNumberUtils.compare).
package com.tordavo.calltracker.stubs

import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.telephony.PhoneNumberUtils

class ContactsProvider : ReadOnlyProvider() {
    /** The phonebook: number → display name. */
    val names = LinkedHashMap<String, String>()

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? {
        if (uri.pathSegments.firstOrNull() != "phone_lookup") return null
        val columns = projection ?: arrayOf("display_name")
        val cursor = MatrixCursor(columns)
        val number = uri.lastPathSegment ?: return cursor
        names.entries.firstOrNull { PhoneNumberUtils.compare(it.key, number) }?.let { (n, name) ->
            cursor.addRow(columns.map { if (it == "display_name") name else if (it == "number") n else null })
        }
        return cursor
    }
}
