/*
 * Dialog button handler that only unpauses the game; unlike the cancel handler, it leaves
 * MainMidlet.messageInFlight as it is.
 */
package game.lrg.td.core;

import android.content.DialogInterface;

final class DismissClickListener
  implements DialogInterface.OnClickListener
{
  final DialogHandler handler;

  DismissClickListener(DialogHandler paramDialogHandler)
  {
    this.handler = paramDialogHandler;
  }

  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    GameCanvas.paused = false;
  }
}
