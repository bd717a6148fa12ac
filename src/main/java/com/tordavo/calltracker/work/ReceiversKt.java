/*
 * Gates notification posting: ReminderReceiver calls canNotify and builds nothing when it returns
 * false.
 */
package com.tordavo.calltracker.work;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class ReceiversKt {
    /** Whether notifications may be posted; the runtime permission exists from API 33 on. */
    static final boolean canNotify(Context ctx) {
        // Below 33 the expression short-circuits to true without calling checkSelfPermission at all.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
    }
}
