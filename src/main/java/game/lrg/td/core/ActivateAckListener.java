/*
 * Handles OK on the first level-activation SMS notice (message 21) by posting code 22, the second
 * activation prompt, then unpausing the game.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class ActivateAckListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    ActivateAckListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainMidlet.postMessage(22);
        GameCanvas.paused = false;
    }
}
