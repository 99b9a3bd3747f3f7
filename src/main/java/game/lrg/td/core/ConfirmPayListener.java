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
        if (MainMidlet.smsStage == 1) {
            MainMidlet.mapKeyCode(15);
        } else {
            MainMidlet.mapKeyCode(13);
        }
    }
}
