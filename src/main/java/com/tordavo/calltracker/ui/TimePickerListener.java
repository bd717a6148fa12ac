package com.tordavo.calltracker.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.google.android.material.button.MaterialButton;

import kotlin.jvm.functions.Function1;

import java.time.LocalDateTime;
import java.time.ZoneId;

/** Time-picker callback, once for the call-edit flow and once for the follow-up flow. Each instance claims a fixed {@link #kind} that selects the handler to dispatch to. */
public final class TimePickerListener implements TimePickerDialog.OnTimeSetListener {

    /** Which handler this instance forwards to; set at construction. */
    public final int kind;

    public final Object owner;

    /**
     * year, month and day are stored and forwarded unchanged, so the month base is whatever the
     * caller supplied.
     */
    public final int year;

    public final int month;

    public final int day;

    public final Object extra;

    public final ZoneId zone;

    /**
     * Kind 0: owner is a Function1 and extra the LocalDateTime, matching the casts in onTimeSet.
     */
    public TimePickerListener(Function1 done, int year, int month, int day, LocalDateTime ldt, ZoneId zone) {
        this.kind = 0;
        this.owner = done;
        this.year = year;
        this.month = month;
        this.day = day;
        this.extra = ldt;
        this.zone = zone;
    }

    /**
     * Kind 1 takes zone before the button, the reverse of kind 0's order, yet the fields still
     * match the casts.
     */
    public TimePickerListener(ClientActivity activity, int year, int month, int day, ZoneId zone, MaterialButton btn) {
        this.kind = 1;
        this.owner = activity;
        this.year = year;
        this.month = month;
        this.day = day;
        this.zone = zone;
        this.extra = btn;
    }

    /**
     * hourOfDay is 0 to 23 and minute 0 to 59, as TimePickerDialog reports them.
     */
    @Override public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        switch (kind) {
            case 0: CallEditActivity.onTimeSet((Function1) this.owner, this.year, this.month, this.day, (LocalDateTime) this.extra, this.zone, view, hourOfDay, minute); return;
            default: ClientActivity.onFollowUpTimePicked((ClientActivity) this.owner, this.year, this.month, this.day, this.zone, (MaterialButton) this.extra, view, hourOfDay, minute);
        }
    }

}
