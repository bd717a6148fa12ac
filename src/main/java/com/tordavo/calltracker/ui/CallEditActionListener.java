package com.tordavo.calltracker.ui;

import android.view.View;
import android.widget.TextView;

import com.tordavo.calltracker.model.CallRecord;

/** Call-edit action row click; captures the activity, record and label. Each instance claims a fixed {@link #kind} that selects the handler to dispatch to. */
public final class CallEditActionListener implements View.OnClickListener {

    /** Which handler this instance forwards to; set at construction. */
    public final int kind;

    public final CallEditActivity activity;

    public final CallRecord record;

    public final TextView label;

    /**
     * The order is kind, label, record, activity.
     */
    public CallEditActionListener(int kind, TextView label, CallRecord record, CallEditActivity activity) {
        this.kind = kind;
        this.activity = activity;
        this.record = record;
        this.label = label;
    }

    @Override public final void onClick(View v) {
        // 0 goes to the date edit; any other value goes to the duration edit.
        switch (kind) {
            case 0: CallEditActivity.onEditDateClick(this.activity, this.record, this.label, v); return;
            default: CallEditActivity.onEditDurationClick(this.activity, this.record, this.label, v);
        }
    }

}
