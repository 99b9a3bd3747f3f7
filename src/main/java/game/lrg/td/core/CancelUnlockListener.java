/*
 * Answering no to dialog 8 leaves progress untouched; the game resumes and
 * MainMidlet.messageInFlight is cleared so further messages can appear.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

/**
 * Dialog 8 "reset progress?", no: resumes and reopens the message gate.
 */
final class CancelUnlockListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    CancelUnlockListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.paused = false;
        MainMidlet.messageInFlight = false;
    }
}
