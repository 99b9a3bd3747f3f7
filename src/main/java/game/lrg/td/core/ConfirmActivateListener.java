/*
 * Sends the second activation text when next is pressed on dialog 22, then resumes the game. The
 * message body is owner.midlet.purchaseCode2, and the sent result comes back as a broadcast for
 * owner.midlet.smsSendAction.
 */
package game.lrg.td.core;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;

/**
 * Dialog 22, next: sends the second level-activation SMS.
 */
final class ConfirmActivateListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    ConfirmActivateListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent sentIntent = new Intent(owner.midlet.smsSendAction);
        // Request code 0 and no flags, built on the application context.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                owner.midlet.getApplicationContext(), 0, sentIntent, 0);
        // No delivery intent is passed, so only the sent report is broadcast.
        SmsManager.getDefault().sendTextMessage(
                "1065800810125819", null, owner.midlet.purchaseCode2, pendingIntent, null);
        GameCanvas.paused = false;
    }
}
