/*
 * Runs once at process start, before any activity: it applies the saved day/night mode, then
 * registers the two notification channels whose ids are the public constants below, so
 * notifications posted on those ids have a channel to use.
 */
package com.tordavo.calltracker;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.tordavo.calltracker.data.Prefs;

import androidx.appcompat.app.AppCompatDelegate;

public final class App extends Application {

    public static final String CH_FOLLOWUP = "followup";
    public static final String CH_AFTERCALL = "aftercall";
    public static final Companion Companion = new Companion(null);

    @Override public void onCreate() {
        super.onCreate();
        // Reading the preference here means the first screen already uses the stored mode; when
        // nothing has been stored, Prefs yields MODE_NIGHT_YES.
        AppCompatDelegate.setDefaultNightMode(new Prefs(this).getNightMode());
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(
                new NotificationChannel(CH_FOLLOWUP, "Follow-up reminders",
                        NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(
                new NotificationChannel(CH_AFTERCALL, "After-call notes",
                        NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
