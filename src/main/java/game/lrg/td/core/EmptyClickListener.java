/*
 * Used for the OK button of the message-9 notice, which needs no state change because the dialog
 * closes on its own after the click.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    EmptyClickListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Intentionally empty — just dismisses the dialog
    }
}
