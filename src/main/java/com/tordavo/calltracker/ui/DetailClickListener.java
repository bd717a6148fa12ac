/*
 * Stores a target and two further objects as Object and, on click, passes them with the view to
 * one of seven static handlers chosen by kind. The generic constructor accepts any kind and leaves
 * the caller to match each case's casts. The second constructor fixes kind 5 for the unhide flow.
 * A wrong pairing throws ClassCastException only at click time.
 */
package com.tordavo.calltracker.ui;

import android.content.Context;
import android.view.View;

import com.tordavo.calltracker.data.Snapshot;
import com.tordavo.calltracker.model.CallRecord;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;

import java.util.List;

/**
 * Captures three objects and forwards onClick to a handler taking them.
 * Each instance claims a fixed {@link #kind} that selects the handler to
 * dispatch to.
 */
public final class DetailClickListener implements View.OnClickListener {

    /** Which handler this instance forwards to; set at construction. */
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    public DetailClickListener(Object target, Object arg0, Object arg1, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = arg0;
        this.second = arg1;
    }

    /**
     * Stores the activity in first and the record in second, the slots that case 5 casts them
     * from. Case 4 keeps its activity in the opposite slot.
     */
    public DetailClickListener(MaterialButton materialButton, CallRecord record, HiddenCallsActivity hiddenCallsActivity) {
        this.kind = 5;
        this.target = materialButton;
        this.second = record;
        this.first = hiddenCallsActivity;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: CallAdapter.showItemMenu((Context) target, (CallAdapter) first, (CallRecord) second, v); return;
            case 1: ClientActivity.onTagChipClick((ClientActivity) target, (Chip) first, (String) second, v); return;
            case 2: ClientActivity.onClearFollowUpClick((ClientActivity) target, (MaterialButton) first, (MaterialButton) second, v); return;
            case 3: ClientActivity.onCallRecordClick((ClientActivity) target, (ClientActivity) first, (CallRecord) second, v); return;
            case 4: HiddenCallsActivity.onUnhideAllClick((MaterialButton) target, (List) first, (HiddenCallsActivity) second, v); return;
            case 5: HiddenCallsActivity.onUnhideClick((MaterialButton) target, (CallRecord) second, (HiddenCallsActivity) first, v); return;
            // Kinds 6 and above, and all negatives, reach LeadsScreen.selectTagAndRender.
            default: LeadsScreen.selectTagAndRender((LeadsScreen) target, (String) first, (Snapshot) second, v);
        }
    }

}
