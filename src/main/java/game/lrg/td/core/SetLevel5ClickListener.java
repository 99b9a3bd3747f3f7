/*
 * Dialog button handler that sets GameCanvas.pendingAction to 5, raises actionPending, unpauses
 * the game and reopens postMessage.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class SetLevel5ClickListener
  implements DialogInterface.OnClickListener
{
  final DialogHandler handler;

  SetLevel5ClickListener(DialogHandler h)
  {
    this.handler = h;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    GameCanvas.pendingAction = 5;
    GameCanvas.actionPending = true;
    GameCanvas.paused = false;

    MainMidlet.messageInFlight = false;
  }
}
