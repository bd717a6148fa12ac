/*
 * Wraps the private SharedPreferences file crs_prefs with typed getters and setters, each reading
 * or writing one key with a fixed default. Every setter uses apply(), which updates the in-memory
 * values at once, so a getter called right after sees the change; the write to disk happens in the
 * background. rules combines the work-hours settings with a set of exclusions supplied by the
 * caller into a CountRules, and hhmm formats a minute-of-day count as 12-hour time.
 */
package com.tordavo.calltracker.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.tordavo.calltracker.model.CountRules;

import java.time.LocalTime;
import java.util.Set;

public final class Prefs {

    public static final Companion Companion = new Companion(null);
    public static String hhmm(int minutes) { return Companion.hhmm(minutes); }

    private final SharedPreferences prefs;

    public Prefs(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Each Prefs instance opens the same named file, so separate instances see each other's
        // writes.
        this.prefs = ctx.getSharedPreferences("crs_prefs", Context.MODE_PRIVATE);
    }

    public final boolean getAfterCallPrompt() {
        return this.prefs.getBoolean("after_call", true);
    }

    public final void setAfterCallPrompt(boolean z) {
        this.prefs.edit().putBoolean("after_call", z).apply();
    }

    public final boolean getEditMode() {
        return this.prefs.getBoolean("edit_mode", false);
    }

    public final void setEditMode(boolean z) {
        this.prefs.edit().putBoolean("edit_mode", z).apply();
    }

    public final long getLastSync() {
        return this.prefs.getLong("last_sync", 0L);
    }

    public final void setLastSync(long j) {
        this.prefs.edit().putLong("last_sync", j).apply();
    }

    public final String getMissedMessage() {
        String string = this.prefs.getString("wa_missed", null);
        // Falls back to the built-in text only when no value is stored; a stored empty string is
        // returned as it is.
        return string == null ? "Hi, sorry I missed your call. How can I help you?" : string;
    }

    public final void setMissedMessage(String str) {
        Intrinsics.checkNotNullParameter(str, "v");
        this.prefs.edit().putString("wa_missed", str).apply();
    }

    public final int getNightMode() {
        // Defaults to dark mode when the key has never been written.
        return this.prefs.getInt("theme_v12", AppCompatDelegate.MODE_NIGHT_YES);
    }

    public final void setNightMode(int value) {
        this.prefs.edit().putInt("theme_v12", value).apply();
    }

    public final boolean getPermissionIntroSeen() {
        return this.prefs.getBoolean("intro", false);
    }

    public final void setPermissionIntroSeen(boolean z) {
        this.prefs.edit().putBoolean("intro", z).apply();
    }

    public final boolean getSimBackfilled() {
        // Read by CallLogSync to choose between a full read and a two-day read.
        return this.prefs.getBoolean("sim_backfill", false);
    }

    public final void setSimBackfilled(boolean z) {
        this.prefs.edit().putBoolean("sim_backfill", z).apply();
    }

    public final int getSimFilter() {
        return this.prefs.getInt("sim_filter", 0);
    }

    public final void setSimFilter(int i) {
        this.prefs.edit().putInt("sim_filter", i).apply();
    }

    public final boolean getSkipSundays() {
        return this.prefs.getBoolean("skip_sun", false);
    }

    public final void setSkipSundays(boolean z) {
        this.prefs.edit().putBoolean("skip_sun", z).apply();
    }

    public final int getWorkEndMin() {
        // Minutes after midnight: 1200 is 20:00, and the work_start default of 540 is 09:00.
        return this.prefs.getInt("work_end", 1200);
    }

    public final void setWorkEndMin(int i) {
        this.prefs.edit().putInt("work_end", i).apply();
    }

    public final boolean getWorkHoursOnly() {
        return this.prefs.getBoolean("work_only", false);
    }

    public final void setWorkHoursOnly(boolean z) {
        this.prefs.edit().putBoolean("work_only", z).apply();
    }

    public final int getWorkStartMin() {
        return this.prefs.getInt("work_start", 540);
    }

    public final void setWorkStartMin(int i) {
        this.prefs.edit().putInt("work_start", i).apply();
    }

    public final CountRules rules(Set<String> excluded) {
        Intrinsics.checkNotNullParameter(excluded, "excluded");
        // Each minute count is split into hour and minute, so 540 gives 9 and 0; a value of 1440
        // or more yields an hour of 24 or above, which LocalTime.of rejects with an exception.
        return new CountRules(getWorkHoursOnly(),
                LocalTime.of(getWorkStartMin() / 60, getWorkStartMin() % 60),
                LocalTime.of(getWorkEndMin() / 60, getWorkEndMin() % 60),
                getSkipSundays(),
                excluded);
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String hhmm(int minutes) {
            int hour = minutes / 60;
            int minute = minutes % 60;
            // Hours 0 to 11 are AM, and 0 and 12 both print as 12, so 0 gives "12:00 AM", 750
            // gives "12:30 PM" and 1200 gives "8:00 PM".
            String amPm = hour < 12 ? "AM" : "PM";
            int hour12 = hour % 12;
            if (hour12 == 0) {
                hour12 = 12;
            }
            return String.format("%d:%02d %s", hour12, minute, amPm);
        }
    }
}
