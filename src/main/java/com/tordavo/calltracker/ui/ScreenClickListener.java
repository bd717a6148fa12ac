/*
 * Dialog button listener that routes a click by kind to a static screen method, passing the
 * screen, the argument, the dialog and the button index. Kind 0 goes to
 * SettingsScreen.selectTheme, 1 to CallsScreen.onHideConfirmed, 2 to CallsScreen.onDurationChosen,
 * and any other kind to SettingsScreen.saveMissedMessage.
 */
package com.tordavo.calltracker.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.List;

public final class ScreenClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Screen screen;

    /**
     * Its type depends on kind: int[] for 0, List for 1, long[] for 2, and EditText otherwise. The
     * screen must be a CallsScreen for kinds 1 and 2 and a SettingsScreen for every other kind, or
     * the casts throw.
     */
    public final Object argument;

    public ScreenClickListener(Screen screen, Object argument, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.argument = argument;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                SettingsScreen.selectTheme((SettingsScreen) this.screen, (int[]) this.argument, dialogInterface, i);
                break;
            case 1:
                CallsScreen.onHideConfirmed((CallsScreen) this.screen, (List) this.argument, dialogInterface, i);
                break;
            case 2:
                CallsScreen.onDurationChosen((CallsScreen) this.screen, (long[]) this.argument, dialogInterface, i);
                break;
            default:
                SettingsScreen.saveMissedMessage((SettingsScreen) this.screen, (EditText) this.argument, dialogInterface, i);
                break;
        }
    }
}
