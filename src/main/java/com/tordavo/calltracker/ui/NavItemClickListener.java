package com.tordavo.calltracker.ui;

import android.view.View;

/** Click that captures an owner plus an item position. Each instance claims a fixed {@link #kind} that selects the handler to dispatch to. */
public final class NavItemClickListener implements View.OnClickListener {

    /** Which handler this instance forwards to; set at construction. */
    public final int kind;

    public final Object owner;

    public final int position;

    /**
     * Position comes before kind, then owner; for kind 0 owner must be a ContactsScreen, otherwise
     * a MainActivity.NavBar.
     */
    public NavItemClickListener(int position, int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
        this.position = position;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            // Position is passed unchecked.
            case 0: ContactsScreen.onTabClick((ContactsScreen) owner, position, v); return;
            default: MainActivity.onNavItemClick((MainActivity.NavBar) owner, position, v);
        }
    }

}
