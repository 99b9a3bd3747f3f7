/*
 * Answers no to dialog 7: the tutorial is turned off, the canvas fades to state 16 and the game
 * resumes.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

/**
 * Dialog 7 "enter the tutorial?", no: starts the level's dialogue and battle without the tutorial.
 */
final class CancelBuyLevelListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    CancelBuyLevelListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BattleScene.tutorialMode = false;
        GameCanvas.fadeToState(16);
        GameCanvas.paused = false;
        // Cleared last, after the state change has been requested, so the next message can be
        // shown.
        MainMidlet.messageInFlight = false;
    }
}
