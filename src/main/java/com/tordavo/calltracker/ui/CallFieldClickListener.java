package com.tordavo.calltracker.ui;

import android.view.View;
import android.widget.TextView;

import com.tordavo.calltracker.model.CallRecord;

/** Call-edit field row click; forwards the captured call type, label and record to CallEditActivity. */
public final class CallFieldClickListener implements View.OnClickListener {

    public final CallEditActivity activity;

    public final int type;

    public final TextView label;

    public final CallRecord record;

    /**
     * Argument order differs from field order: activity comes last here but first in the handler
     * call.
     */
    public CallFieldClickListener(int type, TextView label, CallRecord record, CallEditActivity activity) {
        this.activity = activity;
        this.type = type;
        this.label = label;
        this.record = record;
    }

    @Override public void onClick(View view) {
        // Type and label are fixed at construction, so every click forwards the same pair.
        CallEditActivity.onTypeChipClick(this.activity, this.type, this.label, this.record, view);
    }

}
