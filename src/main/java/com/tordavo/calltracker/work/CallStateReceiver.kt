/*
 * Tracks call state across broadcasts and, when the phone returns to idle after any other state,
 * waits a settle delay, then syncs the call log and may post an annotation prompt. The idle path
 * holds the broadcast open with goAsync and runs afterCall on a one-shot background thread.
 */
package com.tordavo.calltracker.work

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import com.tordavo.calltracker.App
import com.tordavo.calltracker.R
import com.tordavo.calltracker.data.CallLogSync
import com.tordavo.calltracker.data.Db
import com.tordavo.calltracker.data.Prefs
import com.tordavo.calltracker.model.CallType
import com.tordavo.calltracker.model.Durations
import com.tordavo.calltracker.ui.CallEditActivity
import com.tordavo.calltracker.work.ReceiversKt.canNotify
import java.util.concurrent.Executors

/**
 * Listens for call state changes and, a few seconds after a call ends,
 * syncs the system call log and offers a notification to annotate the call.
 */
class CallStateReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // A broadcast without a state extra is ignored and leaves the flag unchanged.
        when (intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return) {
            TelephonyManager.EXTRA_STATE_IDLE -> if (wasActive) {
                wasActive = false
                // The pending result is finished in the finally block, so it is released even when
                // afterCall throws.
                val pending = goAsync()
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        // The executor is shut down right after the task is submitted, so its
                        // thread ends once afterCall returns.
                        Executors.newSingleThreadExecutor().apply { execute {
                            try {
                                afterCall(ctx.applicationContext)
                            } catch (e: Exception) {
                                // Best-effort; failures are ignored.
                            } finally {
                                pending.finish()
                            }
                        }; shutdown() }
                    },
                    SETTLE_MS
                )
            }
            else -> wasActive = true
        }
    }

    private fun afterCall(ctx: Context) {
        CallLogSync.sync(ctx)
        if (!Prefs(ctx).afterCallPrompt || !canNotify(ctx)) return
        val db = Db.get(ctx)
        // Only the first entry from allCalls is checked; an empty table means no prompt.
        val last = db.allCalls().firstOrNull() ?: return
        val ended = last.timestamp + last.durationSec * 1000L
        // Example: a timestamp of 1,000,000 ms and a 90 s duration give an end of 1,090,000; at
        // 1,400,001 the gap of 310,001 exceeds 300,000, so nothing is posted.
        if (System.currentTimeMillis() - ended > RECENT_MS) return
        if (last.norm in db.excludedNorms()) return

        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
        // its call id.
        val open = PendingIntent.getActivity(
            ctx, 7001, CallEditActivity.intent(ctx, last.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(ctx, App.CH_AFTERCALL)
            .setSmallIcon(R.drawable.ic_note)
            .setContentTitle("${CallType.label(last.type)} call · ${last.displayName}")
            .setContentText(
                Durations.short(last.durationSec) + " · tap to add outcome, note or tag"
            )
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The fixed id replaces any earlier prompt still showing.
        ctx.getSystemService(NotificationManager::class.java)?.notify(7001, n)
    }

    companion object {
        private const val SETTLE_MS = 2500L
        private const val RECENT_MS = 5 * 60_000L

        /**
         * Kept in the companion so the active state carries from one broadcast to the next.
         */
        @Volatile private var wasActive = false
    }
}
