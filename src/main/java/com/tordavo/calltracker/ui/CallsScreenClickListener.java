package com.tordavo.calltracker.ui;

import android.view.View;

/** Click that forwards to a CallsScreen handler. Each instance claims a fixed {@link #kind} that selects the handler to dispatch to. */
public final class CallsScreenClickListener implements View.OnClickListener {

    /** Which handler this instance forwards to; set at construction. */
    public final int kind;

    public final CallsScreen screen;

    /**
     * The kind is 0 for range, 1 duration, any other value clears the selection.
     */
    public CallsScreenClickListener(CallsScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: CallsScreen.onRangeClick(this.screen, v); return;
            case 1: CallsScreen.onDurationClick(this.screen, v); return;
            default: CallsScreen.onClearSelectionClick(this.screen, v);
        }
    }

}
