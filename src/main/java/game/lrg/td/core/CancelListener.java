/*
 * Installed on every DialogHandler alert, so it runs when any of them is cancelled rather than
 * clicked. It clears both in-flight flags and, if a purchase has already reached stage 2,
 * completes it and saves.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
    final DialogHandler owner;

    CancelListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        MainMidlet.messageInFlight = false;
        BattleScene2.purchasePending = false;
        // smsStage is checked first, so when both stages are 2 only the 4000-gold grant happens on
        // this cancel.
        if (MainMidlet.smsStage == 2) {
            MainMidlet.smsStage = 0;
            GameCanvas.gold = GameCanvas.gold + 4000;
            GameCanvas.saveGame();
        } else if (MainMidlet.smsStageAlt == 2) {
            MainMidlet.smsStageAlt = 0;
            GameCanvas.rewards[0] = 1;
            GameCanvas.saveGame();
        }
    }
}
