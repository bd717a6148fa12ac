/*
 * Copies rows from the system call log into the app database, tags each row with the SIM slot it
 * came from, and, when contacts may be read, fills in names for numbers the call log left unnamed.
 * sync picks a start time from the backfill flag in Prefs and builds CallRecord objects. It then
 * writes them with insertCalls, updateSims and updateNames, in that order, before recording the
 * sync time and calling Repo.invalidate. simSlots and slotOf turn each row's subscription id into
 * a slot number.
 */
package com.tordavo.calltracker.data;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import com.tordavo.calltracker.model.CallRecord;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton; sync is synchronized on the class, so overlapping syncs run one after another.
 */
public final class CallLogSync {

    public static final CallLogSync INSTANCE = new CallLogSync();

    private CallLogSync() {}

    /* sub-id -> sim index (1-based), i.e. what "SIM 1 / SIM 2" means */
    private static Map<String, Integer> simSlots(Context context) {
        // Stays empty when READ_PHONE_STATE is missing, the service is absent, the list is null or
        // anything throws; slotOf then returns 0 for every row.
        HashMap map = new HashMap();
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return map;
            }
            SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
            if (subscriptionManager == null) {
                return map;
            }
            List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager
                    .getActiveSubscriptionInfoList();
            if (activeSubscriptionInfoList != null) {
                for (SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList) {
                    // getSimSlotIndex is 0-based, so index 0 is stored as 1 and index 1 as 2.
                    int slot = subscriptionInfo.getSimSlotIndex() + 1;
                    map.put(String.valueOf(subscriptionInfo.getSubscriptionId()),
                            Integer.valueOf(slot));
                    /* also key by ICCID when a non-blank one is available */
                    try {
                        // This has its own try so that a failure reading the ICCID drops only this
                        // extra key; the sub-id entry put just above is kept.
                        String iccId = subscriptionInfo.getIccId();
                        if (iccId != null) {
                            if (StringsKt.isBlank(iccId)) {
                                iccId = null;
                            }
                            if (iccId != null) {
                                map.put(iccId, Integer.valueOf(slot));
                            }
                        }
                    } catch (Exception unused) {
                    }
                }
                return map;
            }
            return map;
        } catch (Exception unused2) {
            return map;
        }
    }

    private static int slotOf(String id, Map<String, Integer> map) {
        // 0 stands for an unknown slot; it is returned for a null or blank id and when nothing
        // matches.
        if (id == null || StringsKt.isBlank(id)) {
            return 0;
        }
        Integer slot = map.get(id);
        if (slot != null) {
            return slot.intValue();
        }
        /* fall back to a key longer than 6 chars that is a suffix of the id, or vice versa */
        Iterator<Map.Entry<String, Integer>> iterator = map.entrySet().iterator();
        // Takes the first matching entry in HashMap iteration order, which is unspecified, so if
        // two keys match, either may win. Keys of 6 or fewer characters, such as a sub-id "3",
        // never match here, so an id of "13" returns 0 rather than that key's slot.
        Map.Entry<String, Integer> entry;
        while (true) {
            if (!iterator.hasNext()) {
                entry = null;
                break;
            }
            entry = iterator.next();
            if (entry.getKey().length() > 6 && (StringsKt.endsWith(id, entry.getKey(), false)
                    || StringsKt.endsWith(entry.getKey(), id, false))) {
                break;
            }
        }
        if (entry != null) {
            return entry.getValue().intValue();
        }
        return 0;
    }

    public static boolean hasPermission(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

    /** Display name for a number from the phonebook, or null. */
    public static String lookupName(Context ctx, String number) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(number, "number");
        try {
            // The number is URI-encoded because it is appended as a path segment of the filter
            // URI.
            Uri withAppendedPath = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            Cursor query = ctx.getContentResolver().query(withAppendedPath,
                    new String[]{"display_name"}, null, null, null);
            if (query == null) {
                return null;
            }
            String string;
            try {
                // Reads only the first match, from column 0, the one projected column.
                string = query.moveToFirst() ? query.getString(0) : null;
            } catch (Throwable th) {
                CloseableKt.closeFinally(query, th);
                throw th;
            }
            CloseableKt.closeFinally(query, null);
            return string;
        } catch (Exception unused) {
            // Any failure, such as the query being refused without contacts access, yields null,
            // the same as a number with no contact.
            return null;
        }
    }

    /** Imports call-log rows into the database; returns the count reported by insertCalls. */
    public static synchronized int sync(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Without READ_CALL_LOG nothing is read or written, and lastSync keeps its old value.
        if (!hasPermission(ctx)) {
            return 0;
        }
        Db db = Db.Companion.get(ctx);
        Prefs prefs = new Prefs(ctx);
        // 0 reads the whole call log, which is what happens until a sync gets past the writes
        // below and sets the backfill flag.
        long since = 0;
        if (prefs.getSimBackfilled()) {
            /* re-read from two days before the newest stored call */
            long rereadFrom = db.lastCallTs() - 172800000;
            // 172800000 ms is 48 hours: a newest stored call at 1,000,000,000,000 gives a start of
            // 999,827,200,000. A negative result leaves since at 0.
            if (rereadFrom >= 0) {
                since = rereadFrom;
            }
        }
        Map<String, Integer> simSlots = simSlots(ctx);
        ArrayList<CallRecord> calls = new ArrayList<>();
        try {
            // The projection order fixes the column indices 0 to 5 read below; rows come oldest
            // first.
            Cursor query = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{"number", "name", "type", "date", "duration", "subscription_id"},
                    "date >= ?", new String[]{String.valueOf(since)}, "date ASC");
            if (query != null) {
                try {
                    while (query.moveToNext()) {
                        String number = query.getString(0);
                        // A null number becomes an empty string; every imported row gets id 0 and
                        // the flag false.
                        calls.add(new CallRecord(0L,
                                number == null ? "" : number,
                                query.getString(1),
                                query.getInt(2),
                                query.getLong(3),
                                query.getLong(4),
                                false,
                                slotOf(query.getString(5), simSlots)));
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(query, th);
                    throw th;
                }
                CloseableKt.closeFinally(query, null);
            }
        } catch (Exception unused) {
            // A failure while querying or reading returns 0 before any database write, which
            // leaves the backfill flag and lastSync unchanged.
            return 0;
        }
        int added = db.insertCalls(calls);
        db.updateSims(calls);
        // Set only after the writes above, so the next call switches from the full read to the
        // two-day window.
        prefs.setSimBackfilled(true);
        // Name lookup is skipped entirely without READ_CONTACTS; the calls are still stored.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ArrayList<CallRecord> unnamed = new ArrayList<>();
            for (CallRecord callRecord : calls) {
                String name = callRecord.getName();
                if ((name == null || StringsKt.isBlank(name)) && (!StringsKt.isBlank(callRecord.getNumber()))) {
                    unnamed.add(callRecord);
                }
            }
            HashSet<String> seenNorms = new HashSet<>();
            ArrayList<CallRecord> firstPerNumber = new ArrayList<>();
            for (CallRecord callRecord : unnamed) {
                // Keeps the first record for each getNorm value; since rows are oldest first, this
                // is the earliest call with that key in the batch.
                if (seenNorms.add(callRecord.getNorm())) {
                    firstPerNumber.add(callRecord);
                }
            }
            HashMap<String, String> names = new HashMap<>();
            // Caps the phonebook queries in one sync at 300, one per distinct number.
            for (CallRecord callRecord : CollectionsKt.take(firstPerNumber, 300)) {
                String name = lookupName(ctx, callRecord.getNumber());
                if (name != null) {
                    names.put(callRecord.getNorm(), name);
                }
            }
            db.updateNames(names);
        }
        // lastSync is written only on this success path, after every database write.
        new Prefs(ctx).setLastSync(System.currentTimeMillis());
        Repo.INSTANCE.invalidate();
        // Returns the count from insertCalls, not the number of rows read.
        return added;
    }
}
