package engine.platform;

import android.app.Activity;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base activity that bridges lifecycle and input events to the current
 * {@link BaseCanvas}.
 */
public abstract class AFAPP extends Activity {
    /**
     * Set by each onCreate and never cleared; GameSurface uses it as its context.
     */
    private static AFAPP instance = null;
    /**
     * Guards against repeated pause or resume callbacks. Because it starts false, the first
     * onResume after the game starts does nothing; a recreated activity resumes the game.
     */
    private static boolean paused = false;

    public static boolean active = false;

    /**
     * Maps Android key codes to game key codes.
     */
    private static int mapKeyCode(int keyCode) {
        // Game codes 0-4 are the four directions and centre, and 20-23 are system keys. -1 means
        // the key is unmapped.
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            return 0;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return 1;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return 2;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return 3;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            return 4;
        case KeyEvent.KEYCODE_POWER:
            return 23;
        case KeyEvent.KEYCODE_HOME:
            return 21;
        case KeyEvent.KEYCODE_BACK:
            return 20;
        case KeyEvent.KEYCODE_MENU:
            return 22;
        default:
            return -1;
        }
    }

    public static AFAPP getInstance() {
        return instance;
    }

    public static void killApp() {
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /**
     * Initialize the game scene. Implemented by subclasses.
     */
    protected abstract void initGame();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The window features below must be requested before initGame calls setContentView.
        super.onCreate(savedInstanceState);

        // Full-screen, no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Every activity instance runs initGame. A recreated activity shows the existing game.
        instance = this;
        initGame();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unmapped keys still reach the canvas, as -1.
        int gameKey = mapKeyCode(keyCode);
        BaseCanvas canvas = CanvasManager.getCurrent();
        if (canvas != null) {
            canvas.pressKey(gameKey);
        }
        // Only mapped keys are consumed, so Back and Menu are handled here and never reach default
        // handling.
        return gameKey != -1;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        int gameKey = mapKeyCode(keyCode);
        BaseCanvas canvas = CanvasManager.getCurrent();
        if (canvas != null) {
            canvas.releaseKey(gameKey);
        }
        return gameKey != -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!paused) {
            paused = true;
            System.out.println("isPaused==" + paused);
            BaseCanvas canvas = CanvasManager.getCurrent();
            if (canvas != null) {
                canvas.onGamePaused();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
            BaseCanvas canvas = CanvasManager.getCurrent();
            if (canvas != null) {
                canvas.onGameResumed();
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        BaseCanvas canvas = CanvasManager.getCurrent();
        if (canvas != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // getAction() carries pointer-index bits, so secondary-pointer events match no case and
            // are ignored. A cancelled gesture ends as a touch-up does.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                canvas.pointerDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                canvas.pointerMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                canvas.resetTouch();
                break;
            }
        }
        // Never consumes the event.
        return false;
    }
}
