/*
 * Routes a click to one of eleven static screen handlers, chosen by the kind fixed at
 * construction, and passes the stored target and arg along with the view. Both are held as Object,
 * so the caller must pair each kind with the types its case casts to. A mismatch raises
 * ClassCastException only when the click happens, not when the listener is built.
 */
package com.tordavo.calltracker.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.tordavo.calltracker.model.CallRecord;
import com.tordavo.calltracker.model.ClientTotal;
import com.tordavo.calltracker.model.MissedLead;
import com.google.android.material.button.MaterialButton;

import java.util.List;

/**
 * Click listener that forwards to one of several screen handlers, passing the
 * captured target and argument. {@link #kind} selects the handler.
 */
public final class ClickRouter implements View.OnClickListener {

    /** Which handler {@link #onClick} forwards to. */
    public final int kind;
    public final Object target;

    public final Object arg;

    public ClickRouter(Object target, int kind, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override public final void onClick(View v) {
        // Kinds 0 to 9 each have their own case; any other value, negatives included, falls
        // through to MissedScreen.openClient.
        switch (kind) {
            case 0: AnalyticsScreen.onCallRecordClick((AnalyticsScreen) target, (CallRecord) arg, v); return;
            case 1: AnalyticsScreen.onHeaderClick((AnalyticsScreen) target, (LinearLayout) arg, v); return;
            case 2: AnalyticsScreen.onTopRowClick((AnalyticsScreen) target, (ClientTotal) arg, v); return;
            case 3: CallEditActivity.onFollowUpClick((CallEditActivity) target, (MaterialButton) arg, v); return;
            // Here arg is cast to Integer, so the caller must store a boxed integer rather than
            // another number type.
            case 4: CallsScreen.onTypeChipClick((CallsScreen) target, (Integer) arg, v); return;
            case 5: ClientActivity.onPickFollowUpClick((ClientActivity) target, (MaterialButton) arg, v); return;
            case 6: ClientActivity.onSaveClick((ClientActivity) target, (ClientActivity) arg, v); return;
            case 7: LeadsScreen.openClientFromRow((LeadsScreen) target, (String) arg, v); return;
            case 8: ListEditorActivity.onAddClick((ListEditorActivity) target, (List) arg, v); return;
            case 9: MainActivity.onPermissionBannerClick((MainActivity) target, (LinearLayout) arg, v); return;
            default: MissedScreen.openClient((MissedScreen) target, (MissedLead) arg, v);
        }
    }

}
