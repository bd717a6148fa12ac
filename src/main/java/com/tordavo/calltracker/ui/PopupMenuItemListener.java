package com.tordavo.calltracker.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.tordavo.calltracker.model.CallRecord;

import java.util.List;

/**
 * Captures two objects and forwards {@code onMenuItemClick} to a handler
 * taking them. Each instance claims a fixed {@link #kind} that selects the
 * handler to dispatch to.
 */
public final class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    /** Which handler this instance forwards to; set at construction. */
    public final int kind;

    public final Object first;

    public final Object second;

    /**
     * For kind 0, captured must be the List and arg the AnalyticsScreen; for kind 1, the
     * CallAdapter then the CallRecord.
     */
    public PopupMenuItemListener(Object captured, int kind, Object arg) {
        this.kind = kind;
        this.first = captured;
        this.second = arg;
    }

    /**
     * Fixes kind 2 and stores the activity in second and the list in first, matching the default
     * case's casts.
     */
    public PopupMenuItemListener(MainActivity activity, List items) {
        this.kind = 2;
        this.second = activity;
        this.first = items;
    }

    @Override public final boolean onMenuItemClick(MenuItem item) {
        // The handler's boolean is returned as is and tells the menu whether the click was
        // consumed.
        switch (kind) {
            case 0: return AnalyticsScreen.onPeriodMenuItemClick((List) first, (AnalyticsScreen) second, item);
            case 1: return CallAdapter.onMenuItemSelected((CallAdapter) first, (CallRecord) second, item);
            default: return MainActivity.onSimMenuItemSelected((MainActivity) second, (List) first, item);
        }
    }

}
