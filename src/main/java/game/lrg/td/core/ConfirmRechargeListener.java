/*
 * Handles yes on dialog 18. With at least 2000 gold, it takes 2000, sets reward slot 0 and saves.
 * Otherwise it posts dialog 19. Either way the game resumes.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

/**
 * Dialog 18 "spend 2000 gold to activate the levels?", yes: activates them for 2000 gold, or offers
 * the gold purchase (dialog 19) when there is not enough.
 */
final class ConfirmRechargeListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    ConfirmRechargeListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Exactly 2000 is enough: gold 2000 becomes 0 and the levels are activated; 1999 leads to
        // dialog 19 instead.
        if (GameCanvas.gold >= 2000) {
            GameCanvas.gold = GameCanvas.gold - 2000;
            GameCanvas.rewards[0] = 1;
            GameCanvas.saveGame();
        } else {
            MainMidlet.postMessage(19);
        }
        GameCanvas.paused = false;
    }
}
