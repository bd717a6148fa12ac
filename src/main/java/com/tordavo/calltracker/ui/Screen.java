package com.tordavo.calltracker.ui;

import android.view.View;

import com.tordavo.calltracker.data.Snapshot;

/**
 * Base class for a page hosted by MainActivity. Subclasses supply the view and redraw from a
 * Snapshot in render.
 */
public abstract class Screen {

    private final MainActivity act;

    private View header;

    public abstract View getView();

    public Screen(MainActivity act) {
        this.act = act;
    }

    public final MainActivity getAct() {
        return this.act;
    }

    public abstract void render(Snapshot snapshot);

    /**
     * Called when the page becomes selected. It does nothing by default.
     */
    public void onSelected() {
    }

    /**
     * The private field is never assigned, so this returns null unless a subclass overrides it.
     */
    public View getHeader() {
        return this.header;
    }
}
