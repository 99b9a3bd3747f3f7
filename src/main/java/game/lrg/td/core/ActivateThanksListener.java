/*
 * Clears GameCanvas.paused when OK is pressed on dialog 24, letting the paused game continue.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

/**
 * Dialog 24, OK: resumes.
 */
final class ActivateThanksListener implements DialogInterface.OnClickListener {
    /**
     * The handler that created this listener.
     */
    final DialogHandler owner;

    ActivateThanksListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.paused = false;
    }
}
