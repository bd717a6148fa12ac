package com.tordavo.calltracker.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** App-wide data access: a single in-memory snapshot the screens read from,
 *  plus a single-threaded path for reads and writes against the local store. */
object Repo {
    @Volatile
    private var cache: Snapshot? = null
    /**
     * One thread runs every read and write in submission order, so a queued load never overlaps a
     * write.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** Run [work] off the UI thread and deliver its result to [done] on the main thread.
     *  A failure in [work] is caught and [done] is not called. */
    fun <T> async(work: () -> T, done: (T) -> Unit) {
        io.execute {
            val r = runCatching(work)
            main.post {
                r.onSuccess(done)
            }
        }
    }

    fun invalidate() {
        cache = null
    }

    fun load(ctx: Context): Snapshot {
        // A cached snapshot is returned unchanged until invalidate clears it.
        cache?.let { return it }
        val db = Db.get(ctx)
        return Snapshot(
            db.allCalls(), db.allLeads(), db.allMeta(),
            Prefs(ctx).rules(db.excludedNorms()), db.list("tag"), db.list("outcome"),
        ).also { cache = it }
    }

    /** Calls, leads, metadata, rules, tags and outcomes from the local store,
     *  syncing the call log first when [sync] is set. */
    fun snapshot(ctx: Context, sync: Boolean = false, done: (Snapshot) -> Unit) {
        async({ (if (sync) CallLogSync.sync(ctx) else 0); load(ctx) }, done)
    }

    /** Runs [work] against the database off-thread, invalidates the cache,
     *  then calls [done] on the UI thread. */
    fun write(ctx: Context, work: (Db) -> Unit, done: () -> Unit = {}) {
        // Invalidation runs only after work succeeds, so the next load rebuilds from the store; if
        // work throws, the cache is kept and done is not called.
        async({ work(Db.get(ctx)); invalidate() }) { done() }
    }
}
