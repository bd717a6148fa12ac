package com.tordavo.calltracker.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Click listener that forwards the captured value to one of several screen
 * handlers. Each instance claims a fixed {@link #kind} that selects the
 * handler to dispatch to.
 */
public final class ScreenClickRouter implements View.OnClickListener {

    /** Which click handler this instance forwards to; set at construction. */
    public final int kind;
    /**
     * Passed uncast to every handler, so all kinds share the type Function0.
     */
    public final Function0 captured;

    public ScreenClickRouter(Function0 captured, int kind) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override public final void onClick(View v) {
        // Kinds 0 to 3 pick a screen handler; any other value, negatives included, goes to
        // Ui.invokeClick.
        switch (kind) {
            case 0: AnalyticsScreen.onStatCardClick(captured, v); return;
            case 1: CallsScreen.onButtonClick(captured, v); return;
            case 2: MainActivity.onIconButtonClick(captured, v); return;
            case 3: SettingsScreen.rowClick(captured, v); return;
            default: Ui.invokeClick(captured, v);
        }
    }

}
