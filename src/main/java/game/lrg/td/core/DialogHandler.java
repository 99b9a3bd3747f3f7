/*
 * Turns numeric message codes into Android dialogs on the handler's thread, so other code only has
 * to post a code. Each case fills one AlertDialog builder that always carries CancelListener, and
 * gives each button its own listener class. Those listeners change static flags in MainMidlet and
 * GameCanvas, and several post the next code (14 to 15, 16 to 17, 21 to 22), chaining the steps of
 * a flow. Coin purchase uses codes 13 to 17 and level activation uses 20 to 24; most cases clear
 * messageInFlight as they show.
 */
package game.lrg.td.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

// DialogHandler: a Handler that shows various dialogs based on message.what.
// Message codes map to different prompts: purchases, confirmations, progress.
final class DialogHandler extends Handler {
    /**
     * Activity used as the context for wait dialogs and as the source of dialogMessages. Listeners
     * reach it through owner.midlet for purchase codes, smsSendAction and the application context.
     */
    final MainMidlet midlet;

    DialogHandler(MainMidlet m) {
        midlet = m;
    }

    @Override
    public final void handleMessage(Message msg) {
        AlertDialog.Builder builder;

        // If busy flag is set, clear it and show a "Please wait" progress dialog
        if (MainMidlet.busy) {
            // busy is cleared before the dialog shows, so each time busy is set it produces one
            // wait dialog. Because this runs before the switch, the wait dialog appears under
            // whatever the code then shows.
            MainMidlet.busy = false;
            // Only case 9 dismisses the dialog stored here.
            midlet.progressDialog = ProgressDialog.show(midlet, null, "Please wait!", false, false);
        }
        // Build the alert dialog for the current instance
        builder = new AlertDialog.Builder(MainMidlet.instance);
        // Every dialog built below shares this cancel listener, so pressing Back runs
        // CancelListener's purchase completion instead of any button listener.
        builder.setOnCancelListener(new CancelListener(this));

        // Codes not listed, such as 3 and 12, reach default and show nothing; case 10 and case 11
        // never show the builder.
        switch (msg.what) {
            case 10:
                // Show loading dialog
                MainMidlet.messageInFlight = false;
                // progressShown records that a wait dialog is up; case 9 later closes it through
                // progressDialog.
                MainMidlet.progressShown = true;
                midlet.progressDialog = ProgressDialog.show(midlet, null, "Please wait!", false, false);
                return;

            case 0:
                // Confirm sets pending action 2
                builder.setTitle(midlet.dialogMessages[1])
                       .setPositiveButton(midlet.dialogMessages[5], new ModeTwoListener(this))
                       .setNegativeButton(midlet.dialogMessages[6], new CancelClickListener(this))
                       .create().show();
                return;

            case 1:
                // Confirm sets pending action 1 and saves
                builder.setTitle(midlet.dialogMessages[0])
                       .setPositiveButton(midlet.dialogMessages[5], new ModeOneListener(this))
                       .setNegativeButton(midlet.dialogMessages[6], new ModeOneCancelListener(this))
                       .create().show();
                return;

            case 2:
                // In every case that uses midlet text, dialogMessages[5] and [6] are the positive
                // and negative labels, and the titles use indices 0 to 4 and 7 to 10.
                builder.setTitle(midlet.dialogMessages[2])
                       .setPositiveButton(midlet.dialogMessages[5], new SetLevel3ClickListener(this))
                       .setNegativeButton(new String(midlet.dialogMessages[6]), new SetLevel4ClickListener(this))
                       .create().show();
                return;

            case 4:
                // Wrapping in new String yields the same characters, so the labels match cases 0
                // and 1.
                builder.setTitle(new String(midlet.dialogMessages[3]))
                       .setPositiveButton(new String(midlet.dialogMessages[5]), new SetLevel5ClickListener(this))
                       .setNegativeButton(new String(midlet.dialogMessages[6]), new SetLevel6ClickListener(this))
                       .create().show();
                return;

            case 5:
                builder.setTitle(new String(midlet.dialogMessages[4]))
                       .setPositiveButton(new String(midlet.dialogMessages[5]), new SetLevel7ClickListener(this))
                       .setNegativeButton(new String(midlet.dialogMessages[6]), new ResetClickListener(this))
                       .create().show();
                return;

            case 6:
                // The title is message 7 followed by the current shopPrice and a full stop; with a
                // shopPrice of 500 it ends in "500。".
                builder.setTitle(new String(midlet.dialogMessages[7] + BattleScene2.shopPrice + "。"))
                       .setPositiveButton(new String(midlet.dialogMessages[5]), new SetLevel8ClickListener(this))
                       .setNegativeButton(new String(midlet.dialogMessages[6]), new ResumeClickListener(this))
                       .create().show();
                return;

            case 7:
                builder.setTitle(new String(midlet.dialogMessages[8]))
                       .setPositiveButton(new String(midlet.dialogMessages[5]), new ConfirmBuyLevelListener(this))
                       .setNegativeButton(new String(midlet.dialogMessages[6]), new CancelBuyLevelListener(this))
                       .create().show();
                return;

            case 8:
                builder.setTitle(new String(midlet.dialogMessages[9]))
                       .setPositiveButton(new String(midlet.dialogMessages[5]), new ConfirmUnlockListener(this))
                       .setNegativeButton(new String(midlet.dialogMessages[6]), new CancelUnlockListener(this))
                       .create().show();
                return;

            case 9:
                // Show generic pending message if present
                MainMidlet.messageInFlight = false;
                // Nothing is shown when pendingMessage is null or the literal "0"; the wait dialog
                // below is still dismissed either way.
                if (MainMidlet.pendingMessage != null && !MainMidlet.pendingMessage.equals("0")) {
                    builder.setTitle(MainMidlet.pendingMessage)
                           .setNegativeButton("OK", new EmptyClickListener(this))
                           .create().show();
                }
                // Closes the wait dialog opened by code 10 or by the busy flag, whether or not a
                // message was shown.
                if (midlet.progressDialog != null && midlet.progressDialog.isShowing()) {
                    midlet.progressDialog.dismiss();
                }
                return;

            case 11:
                // Toast the pending message
                MainMidlet.messageInFlight = false;
                // Unlike case 9, there is no "0" filter here, so pendingMessage is toasted as
                // given.
                Toast.makeText(MainMidlet.instance, MainMidlet.pendingMessage, Toast.LENGTH_LONG).show();
                return;

            // ---- SMS-based purchase flow steps ----

            case 13:
                // Step 1 of 2: first SMS (coin purchase, 4000 gold)
                MainMidlet.messageInFlight = false;
                // The text announces a price of 2 yuan and says that two confirmations make one
                // charge; the positive button sends the first coin SMS at once.
                builder.setMessage("购买成功后您将获得4000金币，尊敬的用户，您将需要在游戏点击两次确认完成一次扣费，之后会收到两条短信，请不要退出游戏回复短信。点击下一步 即同意向10658008发送短信购买示例游戏《真战国无双》，费用为2元，不含通信费，客服电话010-0000000-0001。")
                       .setTitle("购买金币")
                       .setPositiveButton("下一步", new SmsCoinsListener(this))
                       .setNegativeButton("取消", new CancelCloseListener(this))
                       .create().show();
                return;

            case 14:
                // First SMS sent; confirming moves to step 2 (coin purchase)
                MainMidlet.messageInFlight = false;
                builder.setTitle("购买金币")
                       .setMessage("正在发送短信（这是第一条），收到外部短信请不要切出游戏手动回复短信，稍后将发送第二条短信，请直接点击确认即可完成付费。")
                       .setNegativeButton("确定", new ShowPayPromptListener(this))
                       .create().show();
                return;

            case 15:
                // Step 2 of 2: second SMS (coin purchase)
                MainMidlet.messageInFlight = false;
                builder.setMessage("尊敬的用户，再次点击下一步即向10658008发送短信以完成支付示例游戏《真战国无双》购买金币，费用为2元，不含通讯费，客服4000000000。")
                       .setTitle("购买金币")
                       .setPositiveButton("下一步", new SmsSecondListener(this))
                       .setNegativeButton("取消", new ConfirmCloseListener(this))
                       .create().show();
                return;

            case 16:
                // Second SMS sent; confirming grants the coins (coin purchase)
                MainMidlet.messageInFlight = false;
                builder.setTitle("购买金币")
                       .setMessage("正在发送短信（这是第二条），收到外部短信请不要切出游戏手动回复短信，请直接点击确认即可完成付费。")
                       .setNegativeButton("确定", new GrantCoinsListener(this))
                       .create().show();
                return;

            case 17:
                // Coins granted confirmation
                MainMidlet.messageInFlight = false;
                builder.setTitle("购买金币")
                       .setMessage("感谢您使用通信账户支付服务，购买示例游戏《真战国无双》充值金币成功，费用【2】元，客服：【010-00000000-0001或10000000000】")
                       .setNegativeButton("确定", new ThanksListener(this))
                       .create().show();
                return;

            case 18:
                // This case unpauses before the recharge dialog appears; in the other cases only a
                // button listener unpauses.
                GameCanvas.paused = false;
                MainMidlet.messageInFlight = false;
                builder.setTitle(midlet.dialogMessages[10])
                       .setPositiveButton(midlet.dialogMessages[5], new ConfirmRechargeListener(this))
                       .setNegativeButton(midlet.dialogMessages[6], new CancelRechargeListener(this))
                       .create().show();
                return;

            case 19:
                // Not enough coins -> pay prompt
                MainMidlet.messageInFlight = false;
                builder.setTitle("提示!")
                       .setMessage("您的金币不足!点击'确定'购买金币.")
                       .setPositiveButton("确定", new ConfirmPayListener(this))
                       .setNegativeButton("取消", new DismissClickListener(this))
                       .create().show();
                return;

            case 20:
                // Activate levels purchase prompt (step 1 of 2)
                MainMidlet.messageInFlight = false;
                // The price announced here is 4 yuan, twice the coin purchase, and
                // ActivateSmsListener sends purchaseCode2 instead of purchaseCode1.
                builder.setMessage("购买成功后您将激活所有关卡，尊敬的用户，您将需要在游戏点击两次确认完成一次扣费，之后会收到两条短信，请不要退出游戏回复短信。点击下一步 即同意向10658008发送短信购买示例游戏《真战国无双》，费用为4元，不含通信费，客服电话010-0000000-0001。")
                       .setTitle("激活关卡")
                       .setPositiveButton("下一步", new ActivateSmsListener(this))
                       .setNegativeButton("取消", new CloseListener(this))
                       .create().show();
                return;

            case 21:
                // First SMS sent (activate levels)
                MainMidlet.messageInFlight = false;
                builder.setTitle("激活关卡")
                       .setMessage("正在发送短信（这是第一条），收到外部短信请不要切出游戏手动回复短信，稍后将发送第二条短信，请直接点击确认即可完成付费。")
                       .setNegativeButton("确定", new ActivateAckListener(this))
                       .create().show();
                return;

            case 22:
                // Activate levels: second SMS prompt
                MainMidlet.messageInFlight = false;
                builder.setMessage("尊敬的用户，再次点击下一步即向10658008发送短信以完成支付示例游戏《真战国无双》激活关卡，费用为4元，不含通讯费，客服4000000000。")
                       .setTitle("激活关卡")
                       .setPositiveButton("下一步", new ConfirmActivateListener(this))
                       .setNegativeButton("取消", new CancelActivateListener(this))
                       .create().show();
                return;

            case 23:
                // Second SMS sent (activate levels)
                MainMidlet.messageInFlight = false;
                builder.setTitle("激活关卡")
                       .setMessage("正在发送短信（这是第二条），收到外部短信请不要切出游戏手动回复短信，请直接点击确认即可完成付费。")
                       .setNegativeButton("确定", new AckRechargeListener(this))
                       .create().show();
                return;

            case 24:
                // Activate levels confirmed
                MainMidlet.messageInFlight = false;
                builder.setTitle("激活关卡")
                       .setMessage("感谢您使用通信账户支付服务，购买示例游戏《真战国无双》激活关卡成功，费用【4】元，客服：【010-00000000-0001或10000000000】")
                       .setNegativeButton("确定", new ActivateThanksListener(this))
                       .create().show();
                return;

            // Unknown codes return without showing the builder, although the busy wait dialog
            // above may already be on screen.
            default:
                return;
        }
    }
}
