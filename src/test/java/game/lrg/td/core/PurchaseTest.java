/*
 * Brings the running game to the main menu (state 3), or to level 3 in stage select, and answers
 * its purchase dialogs through Host while playing the phone. Each message the game sends is
 * checked on the shadow SmsManager, and its sent intent is fired with a chosen result. Gold and
 * rewards[0] are checked both in the statics and in the save file, read by offset from its end.
 * The points case drives pause and resume through Instrumentation.
 */
package game.lrg.td.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.telephony.SmsManager;
import engine.platform.FileStore;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Gold and levels bought from outside the game: the two-message SMS purchases through the game's
 * dialogs (the test plays the phone and reports each message sent) and points from the ad service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest {
    /** saveGame ends with gold, a flag, rewards[0], rewards[1], the two SMS stages and a flag. */
    static final int SAVED_GOLD = 16, SAVED_LEVELS = 11;

    @Test
    public void coinPurchaseGrants4000OnceBothMessagesAreSent() throws Exception {
        menu();
        int gold = GameCanvas.gold;
        Host.tap(730, 450);
        assertEquals("购买金币", title());
        payBoth("020#YOUR_APP_ID");
        // By the time the second report has been handled, the 4000 is both applied and saved. The
        // closing no then leaves no dialog open.
        assertEquals(gold + 4000, GameCanvas.gold);
        assertEquals(gold + 4000, saved(SAVED_GOLD));
        Host.answer(false);
        assertNull(Host.dialog());
    }

    @Test
    public void coinPurchaseWithoutResultGrantsNothing() throws Exception {
        menu();
        int gold = GameCanvas.gold;
        Host.tap(730, 450);
        // Only the first message goes out. The progress dialog stays until the phone reports, and
        // a failure report closes it, resets smsStage to 0 and grants nothing.
        Host.answer(true);
        Host.idle(1000);
        assertTrue(Host.dialog() instanceof ProgressDialog);
        sent("020#YOUR_APP_ID", SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertNull(Host.dialog());
        assertEquals(0, MainMidlet.smsStage);
        assertEquals(gold, GameCanvas.gold);
    }

    @Test
    public void notEnoughGoldDialogBuysGoldNotLevels() throws Exception {
        menu();
        int gold = GameCanvas.gold;
        int levels = GameCanvas.rewards[0];
        // With useLevelSms cleared, the prompt's yes leads to the gold purchase, and the level
        // count in rewards[0] must stay as it was.
        MainMidlet.useLevelSms = false;
        MainMidlet.postMessage(19);
        Host.answer(true);
        assertEquals("购买金币", title());
        payBoth("020#YOUR_APP_ID");
        Host.answer(false);
        assertEquals(gold + 4000, GameCanvas.gold);
        assertEquals(levels, GameCanvas.rewards[0]);
    }

    @Test
    public void activationPurchaseOpensLevelThree() throws Exception {
        // rewards[0] is reset because the game's statics carry over from earlier tests; at 0,
        // level 3 asks for activation.
        GameCanvas.rewards[0] = 0;
        tapLevelThree();
        assertEquals("激活关卡", title());
        payBoth("040#YOUR_APP_ID");
        assertEquals(1, GameCanvas.rewards[0]);
        assertEquals(1, saved(SAVED_LEVELS));
        Host.answer(false);
        tapLevelThree();
        assertNull(Host.dialog());
        // After the purchase, the same tap no longer asks and selects the level instead.
        // mapCode[2] holds the zero-based level index, 2 for the third level.
        assertEquals(2, BattleScene2.mapCode[2]);
    }

    @Test
    public void unpaidActivationKeepsLevelThreeLocked() throws Exception {
        GameCanvas.rewards[0] = 0;
        tapLevelThree();
        Host.answer(true);
        Host.idle(1000);
        assertEquals(0, GameCanvas.rewards[0]);
        sent("040#YOUR_APP_ID", SmsManager.RESULT_ERROR_NO_SERVICE);
        tapLevelThree();
        assertEquals("激活关卡", title());
        assertNotEquals(2, BattleScene2.mapCode[2]);
        Host.answer(false);
        assertNull(Host.dialog());
    }

    @Test
    public void servicePointsReachGoldOnceOnResume() {
        MainMidlet midlet = menu();
        int gold = GameCanvas.gold;
        // The points service now holds 300, but gold changes only on the next resume. A second
        // pause and resume must not add the same 300 again.
        com.waps.a.add(300);
        Host.idle(300);
        assertEquals(gold, GameCanvas.gold);
        Instrumentation host = lifecycle();
        host.callActivityOnPause(midlet);
        host.callActivityOnResume(midlet);
        Host.idle(500);
        assertEquals(gold + 300, GameCanvas.gold);
        assertEquals(gold + 300, saved(SAVED_GOLD));
        host.callActivityOnPause(midlet);
        host.callActivityOnResume(midlet);
        Host.idle(500);
        assertEquals(gold + 300, GameCanvas.gold);
    }

    /** The int that the save file holds fromEnd bytes before its end. */
    static int saved(int fromEnd) {
        byte[] data = FileStore.read("Sengoku");
        // ByteBuffer reads big-endian. With SAVED_GOLD 16 and SAVED_LEVELS 11, the five bytes
        // between the two offsets hold gold's four bytes and one flag byte.
        return ByteBuffer.wrap(data, data.length - fromEnd, 4).getInt();
    }

    /**
     * Robolectric drops the app's registered receivers after each test, while the game runs on; the
     * game registers its SMS receiver in onResume, so a later test resumes it once.
     */
    private static MainMidlet start() {
        MainMidlet midlet = Host.start();
        // Checking the receiver list first keeps the resume from running again while the
        // registration from the game's own start is still in place.
        if (shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty()) {
            lifecycle().callActivityOnResume(midlet);
        }
        return midlet;
    }

    private static Instrumentation lifecycle() {
        return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
    }

    private static MainMidlet menu() {
        MainMidlet midlet = start();
        if (GameCanvas.currentState == 12) {
            Host.back();
        }
        Host.waitState(3);
        return midlet;
    }

    /** In stage select, with level 3 of chapter 1 reached, taps level 3: the level that needs activation. */
    private static void tapLevelThree() {
        start();
        if (GameCanvas.currentState != 12) {
            menu();
            Host.tap(400, 335);
            Host.waitState(12);
        }
        // Marks level 3 as reached so its button responds. The rect's x and y are offsets from the
        // screen point 400,240, so the tap lands on the rect's centre.
        GameCanvas.unlockedLevels[2] = 1;
        int[] r = MainMidlet.gameCanvas.stageScreen.buttonRects[9];
        Host.tap(400 + r[0] + r[2] / 2, 240 + r[1] + r[3] / 2);
    }

    /** From a purchase's first dialog: both messages sent, the phone reporting success; ends at thanks. */
    private static void payBoth(String text) throws Exception {
        Host.answer(true);
        sent(text, Activity.RESULT_OK);
        Host.answer(false);
        Host.answer(true);
        sent(text, Activity.RESULT_OK);
        Host.answer(false);
    }

    /** The phone reports the game's last message (text) sent with this result code. */
    private static void sent(String text, int resultCode) throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals(text, sms.getLastSentTextMessageParams().getText());
        // send(resultCode) hands the result to the game as the phone's report would. Clearing the
        // params keeps the next check from seeing this message again.
        sms.getLastSentTextMessageParams().getSentIntent().send(resultCode);
        sms.clearLastSentTextMessageParams();
        Host.idle(300);
    }

    private static String title() {
        return shadowOf(Host.dialog()).getTitle().toString();
    }
}
