/*
 * Dialog button handler, same as the cancel one: it unpauses the game and clears
 * MainMidlet.messageInFlight so postMessage works again.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class ResetClickListener
  implements DialogInterface.OnClickListener
{
  final DialogHandler handler;

  ResetClickListener(DialogHandler h)
  {
    this.handler = h;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    GameCanvas.paused = false;

    MainMidlet.messageInFlight = false;
  }
}
