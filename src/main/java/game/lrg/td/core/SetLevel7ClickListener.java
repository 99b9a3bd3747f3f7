/*
 * Dialog button handler that sets GameCanvas.pendingAction to 7, raises actionPending, unpauses
 * the game and reopens postMessage.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class SetLevel7ClickListener
  implements DialogInterface.OnClickListener
{
  final DialogHandler handler;

  SetLevel7ClickListener(DialogHandler h)
  {
    this.handler = h;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    GameCanvas.pendingAction = 7;
    GameCanvas.actionPending = true;
    GameCanvas.paused = false;

    MainMidlet.messageInFlight = false;
  }
}
