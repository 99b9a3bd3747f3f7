/*
 * Handles OK on dialog 23. When MainMidlet.smsStageAlt has reached 2, it resets the stage to 0,
 * sets reward slot 0, posts dialog 24 and saves. The game resumes in every case.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

/**
 * Dialog 23, OK: once the second activation SMS is sent, activates the levels, thanks (24) and saves.
 */
final class AckRechargeListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    AckRechargeListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any other stage value skips the reward entirely, so pressing OK early only resumes.
        if (MainMidlet.smsStageAlt == 2) {
            MainMidlet.smsStageAlt = 0;
            GameCanvas.rewards[0] = 1;
            MainMidlet.postMessage(24);
            GameCanvas.saveGame();
        }
        GameCanvas.paused = false;
    }
}
