/*
 * Turns a fired follow-up alarm into a notification: the "norm", "number" and "name" extras set by
 * Reminders.reminderIntent select the lead from Db, a display name is chosen, and open, dial and
 * WhatsApp PendingIntents are attached. Request codes and the notification id all derive from
 * norm.hashCode(), so a later reminder for the same lead replaces the earlier one instead of
 * stacking.
 */
package com.tordavo.calltracker.work;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordavo.calltracker.App;
import com.tordavo.calltracker.R;
import com.tordavo.calltracker.data.Db;
import com.tordavo.calltracker.model.LeadInfo;
import com.tordavo.calltracker.model.Phone;
import com.tordavo.calltracker.ui.Actions;
import com.tordavo.calltracker.ui.ClientActivity;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/* ┌─
 * │ ReminderReceiver — fires when a follow-up alarm triggers
 * └────────────────────────────────────────────── */
public final class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String norm = intent.getStringExtra("norm");
        // Without "norm" there is neither a lead key nor a notification id, so the broadcast is
        // dropped.
        if (norm == null) return;
        String num = intent.getStringExtra("number");
        // An alarm lacking "number" dials and displays the normalised key itself.
        if (num == null) num = norm;

        LeadInfo lead = Db.Companion.get(ctx).lead(norm);
        String display = lead.getName();
        // The display name falls back from the stored lead name, to the name captured when the
        // alarm was scheduled, to Phone.pretty of the number.
        if (display == null) {
            display = intent.getStringExtra("name");
            if (display == null) display = Phone.INSTANCE.pretty(num);
        }

        // When posting is not allowed nothing is built or shown, and the alarm is simply consumed.
        if (!ReceiversKt.canNotify(ctx)) return;

        // Intent 1: open ClientActivity
        PendingIntent openApp = PendingIntent.getActivity(ctx, norm.hashCode(),
                ClientActivity.Companion.intent(ctx, num),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Intent 2: dial the number
        PendingIntent call = PendingIntent.getActivity(ctx, norm.hashCode() + 1,
                Actions.INSTANCE.dialIntent(num),
                PendingIntent.FLAG_IMMUTABLE);

        // Intent 3: WhatsApp
        PendingIntent wa = PendingIntent.getActivity(ctx, norm.hashCode() + 2,
                Actions.INSTANCE.whatsAppIntent(num, ""),
                PendingIntent.FLAG_IMMUTABLE);

        // Subtitle: tag + project + notes snippet
        String tag = lead.getTag();
        String project = lead.getProject();
        String notes = lead.getNotes();
        // The three pieces go through filterNotNull and then joinToString with " · " as the separator
        // argument; null notes stay null rather than reaching StringsKt.take.
        String sub = CollectionsKt.joinToString(
                ArraysKt.filterNotNull(new String[] {
                        tag,
                        project,
                        notes != null ? StringsKt.take(notes, 80) : null
                }), " · ", "", "", -1, "...", null);
        // An empty combined subtitle is replaced by a generic prompt so the line is never blank.
        if (sub.length() == 0) sub = "Time to follow up";

        Notification notif = new NotificationCompat.Builder(ctx, App.CH_FOLLOWUP)
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle("Follow up: " + display)
                .setContentText(sub)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(sub))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(openApp)
                // FLAG_AUTO_CANCEL removes the notification once the user taps it and openApp is launched.
                .setAutoCancel(true)
                .addAction(R.drawable.ic_call, "Call", call)
                .addAction(R.drawable.ic_chat, "WhatsApp", wa)
                .build();

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The id matches openApp's request code, so a repeat reminder for the same lead updates
        // the existing notification.
        nm.notify(norm.hashCode(), notif);
    }
}
