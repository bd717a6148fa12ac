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

    public final Ref.ObjectRef<String> tagGroup;

    public final TextInputEditText notesField;

    public final MaterialSwitch settings;

    public final CallEditActivity activity;

    public final Ref.ObjectRef<String> secondTagGroup;

    public final TextInputEditText durationField;

    public final TextInputEditText phoneField;

    public final CallEditActivity secondActivity;

    /**
     * The order must match CallEditActivity.onSaveClick: two Ref.ObjectRef, three TextInputEditText and two
     * CallEditActivity arguments would swap silently without a compile error.
     */
    public CallEditSaveListener(CallEditActivity.Data data, CallRecord record, Ref.ObjectRef<String> tagGroup, TextInputEditText notesField, MaterialSwitch settingsHost, CallEditActivity activity, Ref.ObjectRef<String> secondTagGroup, TextInputEditText durationField, TextInputEditText phoneField, CallEditActivity secondActivity) {
        this.data = data;
        this.record = record;
        this.tagGroup = tagGroup;
        this.notesField = notesField;
        this.settings = settingsHost;
        this.activity = activity;
        this.secondTagGroup = secondTagGroup;
        this.durationField = durationField;
        this.phoneField = phoneField;
        this.secondActivity = secondActivity;
    }

    @Override public void onClick(View view) {
        // The text fields are held as views, not strings, so the handler sees their contents at
        // click time rather than at construction.
        CallEditActivity.onSaveClick(this.data, this.record, this.tagGroup, this.notesField, this.settings, this.activity, this.secondTagGroup, this.durationField, this.phoneField, this.secondActivity, view);
    }

}
