/*
 * OK on the first coin-SMS notice (message 14): posts code 15 to show the second-step prompt, then
 * unpauses the game.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class ShowPayPromptListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    ShowPayPromptListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainMidlet.postMessage(15);
        GameCanvas.paused = false;
    }
}
