/*
 * Handles Cancel on the first level-activation prompt (message 20): no SMS is sent and the game
 * just unpauses.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class CloseListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    CloseListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.paused = false;
    }
}
