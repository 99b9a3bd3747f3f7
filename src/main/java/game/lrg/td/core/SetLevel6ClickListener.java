/*
 * Dialog button handler that unpauses the game, raises GameCanvas.actionPending with pendingAction
 * 6, and reopens postMessage.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class SetLevel6ClickListener
  implements DialogInterface.OnClickListener
{
  final DialogHandler handler;

  SetLevel6ClickListener(DialogHandler h)
  {
    this.handler = h;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    GameCanvas.paused = false;
    GameCanvas.actionPending = true;
    GameCanvas.pendingAction = 6;

    MainMidlet.messageInFlight = false;
  }
}
