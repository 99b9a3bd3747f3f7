/*
 * OK on the not-enough-coins prompt (message 19) resumes the coin purchase. Stage 1 jumps straight
 * to the second-step prompt 15; any other stage starts over at prompt 13.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class ConfirmPayListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    ConfirmPayListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.paused = false;
        MainMidlet.useLevelSms = true;
        if (MainMidlet.smsStage == 1) {
            MainMidlet.postMessage(15);
        } else {
            MainMidlet.postMessage(13);
        }
    }
}
