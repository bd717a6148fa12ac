/*
 * Positive-button listener for a Material date picker that routes the chosen range by kind. Kind 0
 * goes to AnalyticsScreen.onCustomRangePicked, 1 to CallsScreen.invokeWith, and any other kind to
 * Export.onRangePicked, each receiving the stored handler and the range.
 */
package com.tordavo.calltracker.ui;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import kotlin.jvm.functions.Function1;

public final class ScreenActionDispatcher implements MaterialPickerOnPositiveButtonClickListener {

    public final int kind;

    public final Function1<Pair<Long, Long>, kotlin.Unit> handler;

    public ScreenActionDispatcher(int kind, Function1<Pair<Long, Long>, kotlin.Unit> handler) {
        this.kind = kind;
        this.handler = handler;
    }

    /**
     * The picker's selection must be a Pair, or the cast throws ClassCastException.
     */
    @Override public final void onPositiveButtonClick(Object selection) {
        dispatch((Pair) selection);
    }

    public final void dispatch(Pair dateRange) {
        switch (this.kind) {
            case 0:
                AnalyticsScreen.onCustomRangePicked(this.handler, dateRange);
                break;
            case 1:
                CallsScreen.invokeWith(this.handler, dateRange);
                break;
            default:
                Export.onRangePicked(this.handler, dateRange);
                break;
        }
    }
}
