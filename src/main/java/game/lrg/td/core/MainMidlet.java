/*
 * Game activity that owns the static GameCanvas and its thread, and turns requests from game code
 * into dialogs through a Handler. Game code calls postMessage, which lets one message through to
 * the DialogHandler at a time; the gate stays shut until a dialog button, onDialogDismissed or
 * onResume clears messageInFlight. initGame builds the canvas and thread once per process, and a
 * recreated activity moves the running surface into its own layout. onResume registers the SMS
 * result receiver and accelerometer listener and arms the points callback; onPause unregisters
 * both and pauses the game and its music.
 */
package game.lrg.td.core;

import engine.platform.AFAPP;
import engine.platform.CanvasManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

public class MainMidlet extends AFAPP implements com.waps.e
{
  SensorManager sensorManager;
  Thread gameThread;
  private MainMidlet$mServiceReceiver smsReceiver;
  final String[] dialogMessages = { "是否退出游戏？", "是否退出当前关卡？", "游戏失败？是否重新开始？", "是否继续游戏？", "是否重新开始？", "是", "否", "是否确定购买？消耗金币", "是否进入教程？", "初始化当前游戏进度，是否继续？", "是否花费2000金币激活关卡?", "金币不足,是否购买?" };
  /**
   * Set by initGame to a DialogHandler; it must exist before the first postMessage call.
   */
  public static Handler handler;
  public static GameCanvas gameCanvas = null;
  public static MainMidlet instance = null;
  public static int mode = 0;

  public static String pendingMessage = null;
  public static boolean busy = false;
  /** Set by the quit actions; ends the game loop, which then calls shutdown. */
  public static boolean quit = false;
  public static String shareMessage = "我正在玩真战国无双塔防，最新颖有趣的塔防游戏，还能参与玩家PK，太爽了，一起来玩吧。";

  public ProgressDialog progressDialog = null;
  String purchaseCode1 = "020#YOUR_APP_ID";
  String purchaseCode2 = "040#YOUR_APP_ID";
  public static int pendingCount = 0;

  private SensorEventListener sensorListener = new AccelerometerListener(this);
  boolean pointsRequested = false;
  String smsSendAction = "SMS_SEND_ACTIOIN";

  private String smsDeliveredAction = "SMS_DELIVERED_ACTION";

  public static int screenWidth = 0;
  public static int screenHeight = 0;

  /**
   * Gate for postMessage: while true, new requests are dropped, not queued.
   */
  public static boolean messageInFlight = false;

  public static boolean dismissPending = false;
  public static boolean progressShown = false;

  /**
   * Chooses which of the two stage counters below the SMS receiver advances on a successful send.
   */
  public static boolean useLevelSms = false;

  public static byte smsStage = 0;
  public static byte smsStageAlt = 0;

  public static void postMessage(int what)
  {
    if (!messageInFlight) {
      messageInFlight = true;
      Message localMessage = new Message();
      localMessage.what = what;
      handler.sendMessage(localMessage);
    }
  }

  /**
   * Ends the app after the game loop has stopped: closes the progress dialog, then the process.
   */
  public static void shutdown()
  {
    // instance must already be set, so this runs only after initGame.
    if ((instance.progressDialog != null) && (instance.progressDialog.isShowing())) {
      instance.progressDialog.dismiss();
    }
    killApp();
  }

  public static void requestDialog()
  {
    // Posts message 10 unless progressShown is set; onDialogDismissed clears it when it closes the
    // progress dialog.
    if (!progressShown)
      postMessage(10);
  }

  @Override
  public final void a(String paramString)
  {
    // Failure callback of the com.waps.e interface; it only logs.
    System.out.println("MainMidlet.getUpdatePointsFailed(下载虚拟失败: )" + paramString);
  }

  @Override
  public final void a(String paramString, int paramInt)
  {
    System.out.println("MainMidlet.getUpdatePoints(下载虚拟币成功: )" + paramString + "    " + paramInt);
    // Points are credited only when onResume has armed pointsRequested, and the flag is cleared,
    // so each resume credits at most once. Example: 50 points add 50 gold, post message 11 with
    // the text, hand 50 and the activity to the com.waps call, and save; 0 points save nothing.
    if (pointsRequested)
    {
      GameCanvas.gold += paramInt;
      pointsRequested = false;
      if (paramInt > 0)
      {
        pendingMessage = BattleScene.asText("您通过万普广告获得" + paramInt + "金币！");
        postMessage(11);

        com.waps.a.a((Context) instance).a(paramInt, instance);
        GameCanvas.saveGame();
      }
    }
  }

  @Override
  protected final void initGame()
  {
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    screenWidth = displayMetrics.widthPixels;
    screenHeight = displayMetrics.heightPixels;
    // A recreated activity takes over the running game and shows its surface.
    instance = this;
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    this.sensorManager = ((SensorManager)getSystemService(Context.SENSOR_SERVICE));
    // gameCanvas is static and survives activity recreation, so only the first activity builds it,
    // makes it current in CanvasManager and starts the thread.
    if (gameCanvas == null) {
      gameCanvas = new GameCanvas();
      gameCanvas.render();
      CanvasManager.setCurrent(gameCanvas);
      setContentView(R.layout.main);
      ((FrameLayout)findViewById(R.id.FrameLayout)).addView(gameCanvas.getSurfaceView());
      com.waps.a.a((Context) this);
      com.waps.a.a((Context) this).a();

      // In a recreated activity this branch is skipped and gameThread stays null; the first thread
      // keeps running.
      this.gameThread = new Thread(gameCanvas);
      if (!this.gameThread.isAlive()) {
        this.gameThread.start();
      }
    } else {
      // The running game's surface moves from the old activity's frame into this one.
      ((FrameLayout)gameCanvas.getSurfaceView().getParent()).removeView(gameCanvas.getSurfaceView());
      // The removal must come first, because addView throws IllegalStateException for a view that
      // still has a parent.
      setContentView(R.layout.main);
      ((FrameLayout)findViewById(R.id.FrameLayout)).addView(gameCanvas.getSurfaceView());
    }
    // Replaced on each initGame, so postMessage reaches the newest activity.
    handler = new DialogHandler(this);
  }

  public final void showToast(String text)
  {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  public final void onDialogDismissed()
  {
    // progressShown is reset only when the progress dialog was showing.
    messageInFlight = false;
    // Called on every SMS result, so the gate reopens even when no progress dialog is open.
    if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
      this.progressDialog.dismiss();
      if (dismissPending)
        dismissPending = false;
      progressShown = false;
    }
  }

  @Override
  protected void onPause()
  {
    // Pairs with the registration in onResume; each resume creates a new receiver and the next
    // pause drops it.
    unregisterReceiver(this.smsReceiver);
    // The accelerometer is listened to only while the game shows; onResume registers it.
    this.sensorManager.unregisterListener(this.sensorListener);
    super.onPause();
    // Set after super.onPause, which already told the current canvas it is paused; music is paused
    // only if enabled and playing.
    GameCanvas.paused = true;
    if ((GameCanvas.musicEnabled) && (gameCanvas.music != null) && (gameCanvas.music.player != null) && (gameCanvas.music.player.isPlaying())) {
      gameCanvas.music.player.pause();
    }
  }

  @Override
  protected void onResume()
  {
    IntentFilter localIntentFilter1 = new IntentFilter(this.smsSendAction);

    this.smsReceiver = new MainMidlet$mServiceReceiver(this);

    // RECEIVER_NOT_EXPORTED exists from API 33, so older releases use the two-argument overload.
    if (Build.VERSION.SDK_INT >= 33) {
      registerReceiver(this.smsReceiver, localIntentFilter1, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(this.smsReceiver, localIntentFilter1);
    }

    this.sensorManager.registerListener(this.sensorListener, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    super.onResume();
    // Both the pause flag and the dialog gate are reset on every resume.
    GameCanvas.paused = false;
    messageInFlight = false;
    System.out.println("MainCanvas.onResume(  回到游戏 中.2222222222222)");
    // pointsRequested arms the success callback a(String, int) to credit gold once.
    if (instance != null) {
      com.waps.a.a((Context) instance);
      com.waps.a.a((com.waps.e) instance);
      pointsRequested = true;
    }
  }
}
