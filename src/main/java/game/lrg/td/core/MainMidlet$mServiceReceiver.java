/*
 * Receives the result of an SMS send broadcast and shows a toast for the result code. On success
 * it advances one of two staged counters and posts the handler message for that step. Every case
 * ends with onDialogDismissed, which reopens the postMessage gate and closes the progress dialog
 * if it is showing.
 */
package game.lrg.td.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MainMidlet$mServiceReceiver extends BroadcastReceiver
{
  final MainMidlet midlet;

  public MainMidlet$mServiceReceiver(MainMidlet paramMainMidlet)
  {
    this.midlet = paramMainMidlet;
  }

  public void onReceive(Context paramContext, Intent paramIntent)
  {
    try
    {
      // getResultCode is the code the sender set: -1 is Activity.RESULT_OK, and 1 to 4 are the
      // SmsManager error codes.
      switch (getResultCode())
      {
      case -1:
        this.midlet.showToast("发送短信成功 ");
        // useLevelSms picks which counter advances; each goes 0 to 1 to 2 with one message per
        // step, and at 2 a success posts nothing.
        if (MainMidlet.useLevelSms) {
          if (MainMidlet.smsStage == 0) {
            MainMidlet.postMessage(14);
            MainMidlet.smsStage = 1;
          } else if (MainMidlet.smsStage == 1) {
            MainMidlet.postMessage(16);
            MainMidlet.smsStage = 2;
          }
        } else if (MainMidlet.smsStageAlt == 0) {
          MainMidlet.postMessage(21);
          MainMidlet.smsStageAlt = 1;
        } else if (MainMidlet.smsStageAlt == 1) {
          MainMidlet.postMessage(23);
          MainMidlet.smsStageAlt = 2;
        }
        this.midlet.onDialogDismissed();
        break;
      case 1:
        this.midlet.showToast("发送短信失败");
        this.midlet.onDialogDismissed();
        break;
      case 2:
        this.midlet.showToast("无线发送信号被关闭");
        this.midlet.onDialogDismissed();
        break;
      case 3:
        this.midlet.showToast("没有提供数据单元");
        this.midlet.onDialogDismissed();
        break;
      case 4:
        this.midlet.showToast("当前没有获得可用的服务");
        this.midlet.onDialogDismissed();
        break;
      default:
        this.midlet.onDialogDismissed();
      }

    }
    catch (Exception localException)
    {
      localException.getStackTrace();
    }
  }
}
