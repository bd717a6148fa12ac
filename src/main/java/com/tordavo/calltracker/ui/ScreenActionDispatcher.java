package com.tordavo.calltracker.ui;

import K.DateRange;

import b1.Function1;

/**
 * Routes a picked DateRange to one of several screen handlers chosen by kind.
 */
public final class ScreenActionDispatcher {

    public final int kind;

    public final Function1 handler;

    public ScreenActionDispatcher(int i, Function1 callback) {
        this.kind = i;
        this.handler = callback;
    }

    /**
     * Kind 0 goes to the analytics custom range, 1 to the calls screen, and any other value to
     * export. The handler is passed along with the range.
     */
    public final void dispatch(DateRange dateRange) {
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
