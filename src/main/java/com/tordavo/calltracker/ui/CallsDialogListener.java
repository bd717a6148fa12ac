package com.tordavo.calltracker.ui;

import android.content.DialogInterface;

/** Dialog click that holds the CallsScreen receiver and the dialog's item strings. Each instance claims a fixed {@link #kind} that selects the handler to dispatch to. */
public final class CallsDialogListener implements DialogInterface.OnClickListener {

    /** Which handler this instance forwards to; set at construction. */
    public final int kind;

    public final String[] items;

    public final CallsScreen screen;

    /**
     * This two-argument form always sets kind 0, the range handler.
     */
    public CallsDialogListener(CallsScreen screen, String[] items) {
        this.kind = 0;
        this.screen = screen;
        this.items = items;
    }

    /**
     * Use 1 for tags; any value other than 0 or 1 routes to the outcome handler.
     */
    public CallsDialogListener(String[] items, CallsScreen screen, int kind) {
        this.kind = kind;
        this.items = items;
        this.screen = screen;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // which is the index or button code from DialogInterface; items is passed with it
            // unchanged.
            case 0: CallsScreen.onRangeChosen(this.screen, this.items, dialog, which); return;
            case 1: CallsScreen.onTagChosen(this.screen, this.items, dialog, which); return;
            default: CallsScreen.onOutcomeChosen(this.screen, this.items, dialog, which);
        }
    }

}
