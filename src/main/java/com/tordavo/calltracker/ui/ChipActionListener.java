package com.tordavo.calltracker.ui;

import android.view.View;

import kotlin.jvm.internal.Ref;

import com.google.android.material.chip.Chip;

/** Chip click that forwards the captured selection, chip and text to CallEditActivity. Each instance claims a fixed {@link #kind} that selects the handler to dispatch to. */
public final class ChipActionListener implements View.OnClickListener {

    /** Which handler this instance forwards to; set at construction. */
    public final int kind;

    public final Ref.ObjectRef<String> selection;

    public final Chip chip;

    public final String text;

    public ChipActionListener(Ref.ObjectRef<String> selection, Chip chip, String text, int kind) {
        this.kind = kind;
        this.selection = selection;
        this.chip = chip;
        this.text = text;
    }

    @Override public final void onClick(View v) {
        // 0 goes to the outcome handler; every other value, negatives included, goes to the tag
        // handler. Both receive the same selection, chip and text.
        switch (kind) {
            case 0: CallEditActivity.onOutcomeChipClick(this.selection, this.chip, this.text, v); return;
            default: CallEditActivity.onTagChipClick(this.selection, this.chip, this.text, v);
        }
    }

}
