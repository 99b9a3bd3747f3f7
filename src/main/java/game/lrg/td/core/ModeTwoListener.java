/*
 * Positive button of the message-0 dialog: sets pendingAction 2 and raises actionPending, then
 * resumes; unlike ModeOneListener it does not save.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class ModeTwoListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    ModeTwoListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.pendingAction = 2;
        GameCanvas.actionPending = true;
        GameCanvas.paused = false;
        MainMidlet.messageInFlight = false;
    }
}
