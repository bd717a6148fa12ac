package com.tordavo.calltracker.ui;

import android.view.View;
import android.widget.TextView;

import com.tordavo.calltracker.model.CallRecord;

/** Call-edit field row click; forwards the captured position, label and record to CallEditActivity. */
public final class CallFieldClickListener implements View.OnClickListener {

    public final CallEditActivity activity;

    public final int position;

    public final TextView label;

    public final CallRecord record;

    /**
     * Argument order differs from field order: activity comes last here but first in the handler
     * call.
     */
    public CallFieldClickListener(int position, TextView label, CallRecord record, CallEditActivity activity) {
        this.activity = activity;
        this.position = position;
        this.label = label;
        this.record = record;
    }

    @Override public void onClick(View view) {
        TextView textView = this.label;
        CallRecord callRecord = this.record;
        // Position and label are fixed at construction, so every click forwards the same pair.
        CallEditActivity.onTypeChipClick(this.activity, this.position, textView, callRecord, view);
    }

}
