package game.lrg.td.core;

import android.content.DialogInterface;

/**
 * Resumes and reopens the message gate without queuing any action.
 */
final class ResetClickListener
  implements DialogInterface.OnClickListener
{
  final DialogHandler handler;

  ResetClickListener(DialogHandler paramDialogHandler)
  {
    this.handler = paramDialogHandler;
  }

  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    GameCanvas.paused = false;

    MainMidlet.messageInFlight = false;
  }
}
