/*
 * Negative button of the message-1 dialog: resumes the game and clears messageInFlight without
 * setting any pending action or saving.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class ModeOneCancelListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    ModeOneCancelListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.paused = false;
        MainMidlet.messageInFlight = false;
    }
}
