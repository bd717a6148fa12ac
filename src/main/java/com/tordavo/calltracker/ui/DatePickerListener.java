package com.tordavo.calltracker.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.google.android.material.button.MaterialButton;

import kotlin.jvm.functions.Function1;

import java.time.LocalDateTime;
import java.time.ZoneId;

/** Date-picker callback for the call-edit and follow-up flows. Each instance claims a fixed {@link #kind} that selects the handler to dispatch to. */
public final class DatePickerListener implements DatePickerDialog.OnDateSetListener {

    /** Which handler this instance forwards to; set at construction. */
    public final int kind;

    public final BaseActivity owner;

    /**
     * Captured at construction and passed unchanged; the picked values arrive separately.
     */
    public final LocalDateTime date;

    public final Object extra;

    public final ZoneId zone;

    /**
     * Kind 0 casts owner back to CallEditActivity and extra to Function1; these constructor parameter
     * types keep those casts valid.
     */
    public DatePickerListener(CallEditActivity owner, LocalDateTime date, Function1 extra, ZoneId zone) {
        this.kind = 0;
        this.owner = owner;
        this.date = date;
        this.extra = extra;
        this.zone = zone;
    }

    /**
     * Kind 1 takes zone before the button, but the fields still match the casts in onDateSet.
     */
    public DatePickerListener(ClientActivity owner, LocalDateTime date, ZoneId zone, MaterialButton extra) {
        this.kind = 1;
        this.owner = owner;
        this.date = date;
        this.zone = zone;
        this.extra = extra;
    }

    /**
     * month is zero-based as DatePickerDialog reports it, so January arrives as 0; it is forwarded
     * unconverted.
     */
    @Override public final void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        switch (kind) {
            case 0: CallEditActivity.onDateSet((CallEditActivity) this.owner, this.date, (Function1) this.extra, this.zone, view, year, month, dayOfMonth); return;
            default: ClientActivity.onFollowUpDatePicked((ClientActivity) this.owner, this.date, this.zone, (MaterialButton) this.extra, view, year, month, dayOfMonth);
        }
    }

}
