/*
 * Completes the coin purchase when the second-SMS notice (message 16) is confirmed.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class GrantCoinsListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    GrantCoinsListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The stage check stops a repeat click, or a grant already made by CancelListener, from
        // adding another 4000, because stage 0 blocks it.
        if (MainMidlet.smsStage == 2) {
            MainMidlet.smsStage = 0;
            GameCanvas.gold = GameCanvas.gold + 4000;
            MainMidlet.postMessage(17);
            GameCanvas.saveGame();
        }
        GameCanvas.paused = false;
    }
}
