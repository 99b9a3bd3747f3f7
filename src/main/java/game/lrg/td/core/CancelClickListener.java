/*
 * Dialog button handler that unpauses the game and clears MainMidlet.messageInFlight, so
 * postMessage can send its next dialog request.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class CancelClickListener
  implements DialogInterface.OnClickListener
{
  final DialogHandler handler;

  CancelClickListener(DialogHandler h)
  {
    this.handler = h;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    GameCanvas.paused = false;

    MainMidlet.messageInFlight = false;
  }
}
