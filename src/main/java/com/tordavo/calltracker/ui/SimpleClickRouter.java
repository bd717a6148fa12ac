package com.tordavo.calltracker.ui;

import android.view.View;

import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Click listener that forwards the click together with one captured target
 * to a handler. Each instance claims a fixed {@link #kind} that selects the
 * handler to dispatch to.
 */
public final class SimpleClickRouter implements View.OnClickListener {

    public final int kind;

    public final Object target;

    /**
     * Argument order is kind then target, unlike most sibling listeners.
     */
    public SimpleClickRouter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void onClick(View v) {
        // Kinds above 2 and negatives reach SettingsScreen.toggleSwitch, which needs a target of
        // type MaterialSwitch.
        switch (kind) {
            case 0: AnalyticsScreen.onGraphToggleClick((AnalyticsScreen) target, v); return;
            case 1: BaseActivity.handleBackClick((BaseActivity) target, v); return;
            case 2: PermissionActivity.onAllowClick((PermissionActivity) target, v); return;
            default: SettingsScreen.toggleSwitch((MaterialSwitch) target, v);
        }
    }

}
