/*
 * Answers yes to dialog 7 by queueing pendingAction 9 for GameCanvas, then resumes and reopens the
 * message gate.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

/**
 * Dialog 7 "enter the tutorial?", yes: queues action 9, the first level with its tutorial.
 */
final class ConfirmBuyLevelListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    ConfirmBuyLevelListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The action number is stored before actionPending is raised, so the flag never announces
        // a stale action.
        GameCanvas.pendingAction = 9;
        GameCanvas.actionPending = true;
        GameCanvas.paused = false;
        MainMidlet.messageInFlight = false;
    }
}
