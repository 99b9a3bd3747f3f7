/*
 * Positive button of the first coin-purchase prompt (message 13): builds a sent-status broadcast
 * PendingIntent from smsSendAction, calls requestDialog, sends purchaseCode1 by SMS and unpauses.
 * All three SMS listeners use request code 0 and flags 0.
 */
package game.lrg.td.core;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;

final class SmsCoinsListener implements DialogInterface.OnClickListener {
    final DialogHandler owner;

    SmsCoinsListener(DialogHandler h) {
        owner = h;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent sentIntent = new Intent(owner.midlet.smsSendAction);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                owner.midlet.getApplicationContext(), 0, sentIntent, 0);
        MainMidlet.requestDialog();
        SmsManager.getDefault().sendTextMessage(
                "1065800810115819", null, owner.midlet.purchaseCode1, pendingIntent, null);
        GameCanvas.paused = false;
    }
}
