/*
 * Clears GameCanvas.paused when dialog 22 is cancelled, so nothing is sent and play continues.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

/**
 * Dialog 22, cancel: resumes.
 */
final class CancelActivateListener implements DialogInterface.OnClickListener {
    /**
     * The handler that created this listener.
     */
    final DialogHandler owner;

    CancelActivateListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.paused = false;
    }
}
