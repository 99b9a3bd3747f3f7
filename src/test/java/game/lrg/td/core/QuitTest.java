/*
 * Asks to quit from the main menu twice. A no keeps the game thread running in state 3. A yes must
 * save, end the game thread, kill the process and call System.exit(0), which a temporary security
 * manager refuses and records.
 */
package game.lrg.td.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import java.security.Permission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

/**
 * Quitting from the main menu. In its own class, since "yes" ends the game loop for this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuitTest {
    /**
     * Written by whichever thread calls System.exit and read here after the join, hence volatile.
     */
    static volatile Integer exitStatus;

    @Test
    public void backInMenuAsksToQuit_noPlaysOn_yesSavesAndEnds() throws Exception {
        MainMidlet midlet = Host.start();
        Host.waitState(3);
        Host.back();
        assertEquals("是否退出游戏？", shadowOf(Host.dialog()).getTitle().toString());
        Host.answer(false);
        Host.idle(500);
        assertTrue(midlet.gameThread.isAlive());
        assertEquals(3, GameCanvas.currentState);
        assertNull(Host.dialog());

        // Deleting the save and changing gold means the final read can only match if the quit
        // wrote a new save.
        midlet.deleteFile("Sengoku");
        GameCanvas.gold += 7;
        // AFAPP.killApp ends with System.exit: refuse it here, so the test JVM lives on.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only the exit is refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("System.exit refused in QuitTest");
            }
        });
        try {
            Host.back();
            Host.answer(true);
            midlet.gameThread.join(5000);
        } finally {
            // The manager is removed even if the join fails, so later code can exit normally.
            System.setSecurityManager(null);
        }
        assertFalse(midlet.gameThread.isAlive());
        assertEquals(Integer.valueOf(0), exitStatus);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(GameCanvas.gold, PurchaseTest.saved(PurchaseTest.SAVED_GOLD));
    }
}
