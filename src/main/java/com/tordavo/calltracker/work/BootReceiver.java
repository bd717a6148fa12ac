/*
 * Reschedules every stored follow-up alarm through Reminders.rescheduleAll whenever a broadcast
 * arrives, running that work on a new single-thread executor rather than on the receiver's own
 * thread.
 */
package com.tordavo.calltracker.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/* ┌─
 * │ BootReceiver — restores pending follow-up reminders after reboot
 * └────────────────────────────────────────────── */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context ctx,
                          final Intent intent) {
        // goAsync keeps the broadcast open after onReceive returns; finish sits in finally so the
        // broadcast is released even when rescheduling throws.
        final PendingResult pr = goAsync();
        final ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
                try {
                    Reminders.INSTANCE.rescheduleAll(ctx);
                } finally {
                    pr.finish();
                }
            });
        ex.shutdown();
    }
}
