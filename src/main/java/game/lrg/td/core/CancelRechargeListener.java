/*
 * Resumes the game when dialog 18 is refused, leaving gold and the level activation unchanged.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

/**
 * Dialog 18 "spend 2000 gold to activate the levels?", no: resumes.
 */
final class CancelRechargeListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    CancelRechargeListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.paused = false;
    }
}
