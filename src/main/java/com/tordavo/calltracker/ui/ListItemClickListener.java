package com.tordavo.calltracker.ui;

import android.view.View;

import java.util.List;

/** List-editor row click that captures the activity, the list and the row text; one kind renames, the other deletes. Each instance claims a fixed {@link #kind} that selects the handler to dispatch to. */
public final class ListItemClickListener implements View.OnClickListener {

    /** Which handler this instance forwards to; set at construction. */
    public final int kind;

    public final ListEditorActivity activity;

    public final List items;

    public final String text;

    /**
     * The entry's name is kept as text and passed to both handlers with the same list; kind 0
     * renames, any other value deletes.
     */
    public ListItemClickListener(ListEditorActivity activity, List items, String name, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.items = items;
        this.text = name;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: ListEditorActivity.onRenameClick(this.activity, this.items, this.text, v); return;
            default: ListEditorActivity.onDeleteClick(this.activity, this.items, this.text, v);
        }
    }

}
