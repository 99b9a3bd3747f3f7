/*
 * Positive button of the message-1 dialog: sets pendingAction 1 with actionPending, resumes play,
 * calls requestDialog and saves, so this choice is written at once.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class ModeOneListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    ModeOneListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.pendingAction = 1;
        GameCanvas.actionPending = true;
        GameCanvas.paused = false;
        MainMidlet.messageInFlight = false;
        MainMidlet.requestDialog();
        GameCanvas.saveGame();
    }
}
