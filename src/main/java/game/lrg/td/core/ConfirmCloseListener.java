/*
 * Handles Cancel on the second coin-purchase prompt (message 15): the second SMS is not sent and
 * the game unpauses.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class ConfirmCloseListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    ConfirmCloseListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.paused = false;
    }
}
