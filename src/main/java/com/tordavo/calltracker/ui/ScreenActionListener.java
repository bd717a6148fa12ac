package com.tordavo.calltracker.ui;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Captures a {@link MainActivity} plus one extra object and forwards the
 * zero-arg callback to a screen handler. Each instance claims a fixed
 * {@link #kind} that selects the handler to dispatch to.
 */
public final class ScreenActionListener implements SwipeRefreshLayout.OnRefreshListener {

    public final MainActivity activity;

    /** Which screen callback {@link #onRefresh} forwards to; set at construction. */
    public final int kind;

    /**
     * Cast per kind: AnalyticsScreen for 0, SwipeRefreshLayout for 1, MissedScreen otherwise. A mismatch throws
     * only when onRefresh() runs.
     */
    public final Object target;

    public ScreenActionListener(MainActivity activity, Object screen, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = screen;
    }

    @Override public final void onRefresh() {
        // Every kind passes activity first; values other than 0 and 1 reach MissedScreen.
        switch (kind) {
            case 0: AnalyticsScreen.onRefreshRequested(activity, (AnalyticsScreen) target); return;
            case 1: CallsScreen.onRefresh(activity, (SwipeRefreshLayout) target); return;
            default: MissedScreen.onRefresh(activity, (MissedScreen) target);
        }
    }

}
