/*
 * Dialog button listener that routes a click by kind. Kind 0 goes to SettingsScreen.confirmReset
 * and any other kind to ClientActivity.onMarkPersonalConfirmed, each receiving the dialog and the
 * button index.
 */
package com.tordavo.calltracker.ui;

import android.content.DialogInterface;

public final class ClientClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    /**
     * Must be a SettingsScreen for kind 0 and a ClientActivity otherwise, or the cast in onClick
     * throws.
     */
    public final Object argument;

    public ClientClickListener(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                SettingsScreen.confirmReset((SettingsScreen) this.argument, dialogInterface, i);
                break;
            default:
                ClientActivity.onMarkPersonalConfirmed((ClientActivity) this.argument, dialogInterface, i);
                break;
        }
    }
}
