/*
 * Lets JUnit tests run the game as a device would. start builds MainMidlet once; after that the
 * game thread runs freely while the test thread pumps the main looper in idle between inputs.
 * Touches and keys go through the activity's own handlers, and the waits poll GameCanvas statics
 * until the game settles, so every helper returns only after some real time has passed.
 */
package game.lrg.td.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for the launcher and the tests: starts MainMidlet, lets the main looper run while
 * the game thread plays, and hands the game touches, keys, dialog answers and screenshots.
 */
final class Host {
    static MainMidlet midlet;
    static ActivityController<MainMidlet> controller;

    /**
     * Starts the game once per JVM: its statics and its thread outlive a test. Robolectric forgets
     * the media players' info after each test, so it is given again on every call.
     */
    static MainMidlet start() {
        // Gives every media source a 1000 ms info entry, so players can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        if (midlet == null) {
            // setup takes the activity through create, start and resume.
            controller = Robolectric.buildActivity(MainMidlet.class).setup();
            midlet = controller.get();
        }
        return midlet;
    }

    /** Runs the main looper for ms milliseconds of real time, while the game thread plays. */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The do-while pumps at least once, even for 0 ms. Each round runs the queued main-looper
        // work, then sleeps 10 ms so the game thread gets time.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Waits for a condition of the game, failing after timeout milliseconds. */
    static void waitFor(BooleanSupplier done, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        // The condition is checked before the clock, so a condition that turns true right at the
        // end still passes. The error names the state the game was stuck in.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + GameCanvas.currentState);
            }
            idle(20);
        }
    }

    /** Waits until a state change, with its fade and loading, has finished in the given state. */
    static void waitState(int state) {
        // Also waits for the fade, the loading and the loader thread to finish, then 200 ms more
        // for the new state's first frames.
        waitFor(() -> GameCanvas.currentState == state && !GameCanvas.fadingOut && !GameCanvas.loading
                && !GameCanvas.threadRunning, 20000);
        idle(200);
    }

    static void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The pauses between down and up let the game thread handle each event on its own.
        idle(150);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(150);
    }

    static void drag(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        idle(100);
        for (int i = 1; i <= 10; i++) {
            // Ten even moves, with the tenth landing exactly on (x2,y2). For example, from 376
            // toward 180 the first move goes to 376 + (-196) * 1 / 10 = 357.
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
            idle(60);
        }
        idle(100);
        touch(MotionEvent.ACTION_UP, x2, y2);
        idle(150);
    }

    static void back() {
        midlet.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(150);
        midlet.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(150);
    }

    /** The open dialog, once the main looper has shown it. */
    static AlertDialog dialog() {
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog is showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses the open dialog's positive (yes) or negative (no) button. */
    static void answer(boolean yes) {
        dialog().getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(200);
    }

    /** Writes the last frame the game drew to target/NAME.png. */
    static void shot(String name) throws Exception {
        // The game thread draws a frame while it holds the surface holder.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            synchronized (MainMidlet.gameCanvas.getSurfaceView().getHolder()) {
                DisplayShadow.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * Down time and event time are both now, with meta state 0.
     */
    static void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        midlet.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
