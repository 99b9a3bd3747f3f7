/*
 * Dialog button handler that unpauses the game, raises GameCanvas.actionPending with pendingAction
 * 4, and reopens postMessage.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class SetLevel4ClickListener
  implements DialogInterface.OnClickListener
{
  final DialogHandler handler;

  SetLevel4ClickListener(DialogHandler h)
  {
    this.handler = h;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    GameCanvas.paused = false;
    GameCanvas.actionPending = true;
    GameCanvas.pendingAction = 4;

    MainMidlet.messageInFlight = false;
  }
}
