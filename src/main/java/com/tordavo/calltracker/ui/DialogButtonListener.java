package com.tordavo.calltracker.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.List;

/**
 * Dialog button click that captures a view or activity plus two objects and
 * forwards to a handler taking them. Each instance claims a fixed
 * {@link #kind} that selects the handler to dispatch to.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {

    /** Which handler this instance forwards to; set at construction. */
    public final int kind;

    public final Object first;

    public final Object second;

    public final KeyEvent.Callback view;

    /**
     * Kind 0 wants EditText in view and first and a Function1 in second; other kinds want a
     * ListEditorActivity, a String and a List.
     */
    public DialogButtonListener(KeyEvent.Callback view, Object first, Object second, int kind) {
        this.kind = kind;
        this.view = view;
        this.first = first;
        this.second = second;
    }

    /**
     * Fixes kind 1; second gets the Function2 and first the other EditText, the order case 1 casts to.
     */
    public DialogButtonListener(EditText view, Function2 second, EditText first) {
        this.kind = 1;
        this.view = view;
        this.second = second;
        this.first = first;
    }

    /**
     * which is the button or item index from DialogInterface, forwarded unchanged.
     */
    @Override public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0: CallEditActivity.onDurationConfirm((EditText) this.view, (EditText) this.first, (Function1) this.second, dialogInterface, which); return;
            case 1: ListEditorActivity.onPromptConfirm((EditText) this.view, (Function2) this.second, (EditText) this.first, dialogInterface, which); return;
            default: ListEditorActivity.onDeleteConfirm((ListEditorActivity) this.view, (String) this.first, (List) this.second, dialogInterface, which);
        }
    }

}
