/*
 * Answers yes to dialog 8 by queueing pendingAction 10 for GameCanvas, then resumes and clears the
 * message gate.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

/**
 * Dialog 8 "reset progress?", yes: queues action 10, the roster reset.
 */
final class ConfirmUnlockListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    ConfirmUnlockListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The action is set before actionPending so the flag never points at an old action.
        GameCanvas.pendingAction = 10;
        GameCanvas.actionPending = true;
        GameCanvas.paused = false;
        MainMidlet.messageInFlight = false;
    }
}
