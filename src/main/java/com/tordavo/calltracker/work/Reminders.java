/*
 * Keeps at most one pending follow-up alarm per lead: every call rebuilds the same broadcast
 * PendingIntent for ReminderReceiver, cancels it, and sets it again only for a future time.
 * rescheduleAll replays every stored follow-up and is what BootReceiver runs off the main thread.
 */
package com.tordavo.calltracker.work;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tordavo.calltracker.data.Db;
import com.tordavo.calltracker.model.LeadInfo;

/* ┌─
 * │ Reminders — AlarmManager scheduling for follow-up notifications
 * └────────────────────────────────────────────── */
public final class Reminders {

    /**
     * The same target class and request code norm.hashCode() make this return the PendingIntent
     * matching a lead's earlier alarm; FLAG_UPDATE_CURRENT swaps in the current number and name
     * extras.
     */
    private static PendingIntent reminderIntent(Context ctx, String norm, String num, String name) {
        Intent i = new Intent(ctx, ReminderReceiver.class)
                .putExtra("norm", norm).putExtra("number", num).putExtra("name", name);
        return PendingIntent.getBroadcast(ctx, norm.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void schedule(Context ctx, String norm, String num,
                               String name, Long ts) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        PendingIntent pi = reminderIntent(ctx, norm, num, name);
        // Cancelling first means a null or past ts clears the reminder, so schedule(ctx, norm,
        // num, name, null) only cancels.
        am.cancel(pi);
        if (ts == null || ts <= System.currentTimeMillis()) return;
        try {
            // From API 31 on, without exact-alarm access the alarm is set inexact; a
            // SecurityException from the exact call falls back the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ts, pi); return; }
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ts, pi);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ts, pi);
        }
    }

    public final void rescheduleAll(Context ctx) {
        long now = System.currentTimeMillis();
        for (LeadInfo lead : Db.Companion.get(ctx).allLeads().values()) {
            Long ts = lead.getFollowUpAt();
            // Only future times are passed on; schedule itself would also drop past ones after
            // cancelling.
            if (ts != null && ts > now) {
                schedule(ctx, lead.getNorm(), lead.getNumber(), lead.getName(), ts);
            }
        }
    }

    public static final Reminders INSTANCE = new Reminders();


    private Reminders() {}

}
