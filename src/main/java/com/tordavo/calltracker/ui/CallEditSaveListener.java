/*
 * Carries the call-edit form's state to the save button: the constructor stores ten values, and
 * each click passes all ten plus the clicked view to CallEditActivity.onSaveClick in the same
 * order. Nothing is computed here, so what gets saved depends on what the captured objects hold
 * when the click arrives.
 */
package com.tordavo.calltracker.ui;

import android.view.View;

import kotlin.jvm.internal.Ref;

import com.tordavo.calltracker.model.CallRecord;
import com.google.android.material.textfield.TextInputEditText;

import com.google.android.material.materialswitch.MaterialSwitch;

/** Save-button click; forwards all captured values to {@link CallEditActivity}. */
public final class CallEditSaveListener implements View.OnClickListener {

    public final CallEditActivity.Data data;

    public final CallRecord record;

    /**
     * Holds the Ref cell rather than its String, so an element written into the cell after
     * construction is what onSaveClick receives.
     */
    public final Ref.ObjectRef<String> outcome;

    public final TextInputEditText notesField;

    public final MaterialSwitch hideSw;

    public final CallEditActivity activity;

    public final Ref.ObjectRef<String> tag;

    public final TextInputEditText nameField;

    public final TextInputEditText projectField;

    public final CallEditActivity target;

    /**
     * The order must match CallEditActivity.onSaveClick: two Ref.ObjectRef, three TextInputEditText and two
     * CallEditActivity arguments would swap silently without a compile error.
     */
    public CallEditSaveListener(CallEditActivity.Data data, CallRecord record, Ref.ObjectRef<String> outcome, TextInputEditText notesField, MaterialSwitch hideSw, CallEditActivity activity, Ref.ObjectRef<String> tag, TextInputEditText nameField, TextInputEditText projectField, CallEditActivity target) {
        this.data = data;
        this.record = record;
        this.outcome = outcome;
        this.notesField = notesField;
        this.hideSw = hideSw;
        this.activity = activity;
        this.tag = tag;
        this.nameField = nameField;
        this.projectField = projectField;
        this.target = target;
    }

    @Override public void onClick(View view) {
        // Argument order matches the constructor's, and no field is checked here, so a null
        // captured value reaches onSaveClick unchanged.
        CallEditActivity.onSaveClick(this.data, this.record, this.outcome, this.notesField, this.hideSw, this.activity, this.tag, this.nameField, this.projectField, this.target, view);
    }

}
