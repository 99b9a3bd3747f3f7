/*
 * Dialog button handler that unpauses the game and ends a pending BattleScene2 purchase; it clears
 * messageInFlight last, so postMessage only reopens after both.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

/**
 * Also clears BattleScene2.purchasePending, then reopens the message gate.
 */
final class ResumeClickListener
  implements DialogInterface.OnClickListener
{
  final DialogHandler handler;

  ResumeClickListener(DialogHandler paramDialogHandler)
  {
    this.handler = paramDialogHandler;
  }

  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    GameCanvas.paused = false;
    BattleScene2.purchasePending = false;

    MainMidlet.messageInFlight = false;
  }
}
