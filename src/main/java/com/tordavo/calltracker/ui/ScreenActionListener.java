package com.tordavo.calltracker.ui;

import h0.j_2;
import h0.l_2;

/**
 * Captures a {@link MainActivity} plus one extra object and forwards the
 * zero-arg callback to a screen handler. Each instance claims a fixed
 * {@link #kind} that selects the handler to dispatch to.
 */
public final class ScreenActionListener implements j_2 {

    public final MainActivity activity;

    /** Which screen callback {@link #a} forwards to; set at construction. */
    public final int kind;

    /**
     * Cast per kind: AnalyticsScreen for 0, l_2 for 1, MissedScreen otherwise. A mismatch throws
     * only when a() runs.
     */
    public final Object target;

    public ScreenActionListener(MainActivity activity, Object screen, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = screen;
    }

    @Override public final void a() {
        // Every kind passes activity first; values other than 0 and 1 reach MissedScreen.
        switch (kind) {
            case 0: AnalyticsScreen.onRefreshRequested(activity, (AnalyticsScreen) target); return;
            case 1: CallsScreen.onRefresh(activity, (l_2) target); return;
            default: MissedScreen.onRefresh(activity, (MissedScreen) target);
        }
    }

}
