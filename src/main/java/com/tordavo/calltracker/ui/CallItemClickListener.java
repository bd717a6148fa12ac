package com.tordavo.calltracker.ui;

import android.view.View;

import com.tordavo.calltracker.data.Snapshot;
import com.tordavo.calltracker.model.CallRecord;

/** Row click that captures an owner, a data object and a position. Each instance claims a fixed {@link #kind} that selects the handler to dispatch to. */
public final class CallItemClickListener implements View.OnClickListener {

    /** Which handler this instance forwards to; set at construction. */
    public final int kind;

    public final Object owner;

    public final Object data;

    /**
     * Forwarded unchanged to both handlers; nothing here checks its range.
     */
    public final int position;

    public CallItemClickListener(CallAdapter adapter, CallRecord record, int position) {
        this.kind = 0;
        this.owner = adapter;
        this.data = record;
        this.position = position;
    }

    /**
     * Parameter order differs from the other constructor, and data receives the Snapshot; the cast
     * in onClick relies on this pairing.
     */
    public CallItemClickListener(MissedScreen screen, int days, Snapshot snapshot) {
        this.kind = 1;
        this.owner = screen;
        this.position = days;
        this.data = snapshot;
    }

    @Override public final void onClick(View v) {
        // kind is only ever 0 or 1, since each constructor fixes it.
        switch (kind) {
            case 0: CallAdapter.onItemClick((CallAdapter) owner, (CallRecord) data, position, v); return;
            default: MissedScreen.selectDays((MissedScreen) owner, position, (Snapshot) data, v);
        }
    }

}
