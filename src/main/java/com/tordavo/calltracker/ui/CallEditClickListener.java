package com.tordavo.calltracker.ui;

import android.view.View;

import com.tordavo.calltracker.model.CallRecord;

/** Two call-edit clicks; each is a method on CallEditActivity. Each instance claims a fixed {@link #kind} that selects the handler to dispatch to. */
public final class CallEditClickListener implements View.OnClickListener {

    /** Which handler this instance forwards to; set at construction. */
    public final int kind;

    public final CallEditActivity activity;

    public final CallRecord record;

    public final CallEditActivity target;

    /**
     * Both constructors take two CallEditActivity values and a record; only the record's position
     * picks the kind: last means 0, middle means 1.
     */
    public CallEditClickListener(CallEditActivity activity, CallEditActivity target, CallRecord record) {
        this.kind = 0;
        this.activity = activity;
        this.target = target;
        this.record = record;
    }

    public CallEditClickListener(CallEditActivity activity, CallRecord record, CallEditActivity target) {
        this.kind = 1;
        this.activity = activity;
        this.record = record;
        this.target = target;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            // Both handlers get the same argument order whichever constructor was used.
            case 0: CallEditActivity.onOpenClientClick(this.activity, this.record, this.target, v); return;
            default: CallEditActivity.onResetEditsClick(this.activity, this.record, this.target, v);
        }
    }

}
