/*
 * Handles Cancel on the first coin-purchase prompt (message 13): no SMS is sent and the game only
 * unpauses.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class CancelCloseListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    CancelCloseListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.paused = false;
    }
}
