/*
 * Walks the menu screens in real time through Host. Each test reaches the main menu through
 * toMenu, toTab or open, waits for every state to settle, and reads the tab and screen state from
 * the stage screen's fields and sprite frames. Pictures are read from the screen bitmap between
 * frames. The splash test waits for state 0, which only a freshly started game shows, so the
 * methods run in name order.
 */
package game.lrg.td.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The main menu and the screens it opens: the splash, the tab carousel, the music toggle,
 * the offer-wall corner, about, help and the encyclopedia. Names sort the splash test first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Screen points of the carousel's previous arrow, start button and next arrow.
     */
    static final int[] PREV = {230, 335}, START = {400, 335}, NEXT = {570, 335};

    @Test
    public void aSplashShowsForThreeSecondsThenTheMainMenu() throws Exception {
        Host.start();
        // State 0 is the splash.
        Host.waitFor(() -> GameCanvas.currentState == 0, 5000);
        long shown = System.currentTimeMillis();
        assertNull(MainMidlet.gameCanvas.music);
        // Pausing and resuming while no music exists yet must leave the music to start normally
        // with the menu.
        Host.controller.pause().resume(); // in the logo, before any music
        Host.shot("splash");
        Host.waitState(3);
        // 2500 ms leaves slack, since polling may notice the splash a little late.
        assertTrue(System.currentTimeMillis() - shown >= 2500);
        assertEquals(1, screen().sceneId);
        // Music starts with the main menu.
        assertTrue(MainMidlet.gameCanvas.music.player.isPlaying());
        Host.shot("menu");
    }

    @Test
    public void carouselStepsThroughTheTabsAndStartOpensEachScreen() {
        toTab(0);
        // PREV from tab 0 wraps to the last tab, 8, and NEXT wraps back to 0.
        press(PREV);
        assertEquals(8, tab());
        press(NEXT);
        assertEquals(0, tab());
        // Tabs 0, 2, 3, 4, 5 open stage select, encyclopedia, about, help and the shop.
        int[] tabs = {0, 2, 3, 4, 5}, states = {12, 11, 8, 6, 15};
        for (int i = 0; i < tabs.length; i++) {
            open(tabs[i], states[i]);
        }
        toTab(8);
        Host.tap(START[0], START[1]);
        // Tab 8's start asks whether to quit; answering no keeps the game running for later tests.
        assertEquals("是否退出游戏？", shadowOf(Host.dialog()).getTitle().toString());
        Host.answer(false);
    }

    @Test
    public void musicToggleStopsAndStartsTheBackgroundMusic() throws Exception {
        toMenu();
        assertTrue(GameCanvas.musicEnabled);
        // (735,35) is the music toggle.
        Host.tap(735, 35);
        assertFalse(GameCanvas.musicEnabled);
        assertFalse(MainMidlet.gameCanvas.music.player.isPlaying());
        // sprites4 shows frame 1 while music is off and frame 0 while it is on.
        assertEquals(1, screen().sprites4.getFrame());
        Host.shot("menu_music_off");
        Host.tap(735, 35);
        assertTrue(GameCanvas.musicEnabled);
        assertTrue(MainMidlet.gameCanvas.music.player.isPlaying());
        assertEquals(0, screen().sprites4.getFrame());
    }

    @Test
    public void freeGoldCornerOpensTheOfferWall() {
        toMenu();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Sends System.out to a buffer that flushes on every write. The finally restores it even
        // if the tap throws.
        System.setOut(new PrintStream(log, true));
        try {
            Host.tap(730, 380);
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("offer wall"));
        // The corner only logs the offer wall and opens no dialog.
        assertNull(Host.dialog());
    }

    @Test
    public void helpSwipesThroughSevenPagesAndBack() throws Exception {
        open(4, 6);
        BattleScene2 help = screen();
        for (int page = 1; page <= 7; page++) {
            // A right-to-left drag turns a page; the test waits for pageNext to clear before
            // checking.
            Host.drag(600, 240, 200, 240);
            Host.waitFor(() -> !help.pageNext, 3000);
            // The first six swipes reach pages 1 to 6; the seventh stays on 6, the last page.
            assertEquals(Math.min(page, 6), help.pageIndex);
        }
        Host.shot("help_last");
        // Swiping back from the last page lands on 5.
        Host.drag(200, 240, 600, 240);
        Host.waitFor(() -> !help.pagePrev, 3000);
        assertEquals(5, help.pageIndex);
        Host.tap(760, 440);
        Host.waitState(3);
    }

    @Test
    public void encyclopediaScrollsPicksAnEntryAndShowsItsText() throws Exception {
        open(2, 11);
        BattleScene2 ency = screen();
        int[] picture = region(75, 65, 350, 175);
        // More than one distinct colour shows that entry 0's picture has been drawn.
        assertTrue(Arrays.stream(picture).distinct().count() > 1); // entry 0's picture, beside its scroll bar
        int top = ency.listY;
        Host.drag(675, 400, 675, 240);
        assertTrue(ency.listY < top);
        // Finds the row under y 300, with rows 80 px high starting 40 px above listY. For example,
        // listY -60 gives (300 + 100) / 80 = 5.
        int row = (300 - (ency.listY - 40)) / 80;
        // Widening scaleX must not change which row the tap picks.
        GameCanvas.scaleX = 1024F / 800; // as on a 1024x480 screen: the rows keep their 80 px
        try {
            Host.tap(675, 300);
        } finally {
            GameCanvas.scaleX = 1;
        }
        assertEquals(row, ency.entryIndex);
        String text = MainMidlet.gameCanvas.menuReader.getRecord(0, row).getString(0);
        // The text's first shown line must be a prefix of the picked entry's record text.
        Host.waitFor(() -> text.startsWith(ency.textLines[0]), 2000);
        // The picture changes to the picked entry's.
        Host.waitFor(() -> !Arrays.equals(picture, region(75, 65, 350, 175)), 2000);
        Host.shot("encyclopedia");
        // (55,30) is the back button.
        Host.tap(55, 30);
        Host.waitState(3);
    }

    @Test
    public void showsTheAboutScreenAndGoesBack() throws Exception {
        open(3, 8);
        Host.shot("about");
        Host.tap(55, 30);
        Host.waitState(3);
    }

    static BattleScene2 screen() {
        return MainMidlet.gameCanvas.stageScreen;
    }

    /** The pixels of a screen rectangle, read between two frames. */
    static int[] region(int x, int y, int w, int h) {
        int[] pixels = new int[w * h];
        // Holding the holder's lock keeps the game thread from drawing during the copy; the row
        // stride is w.
        synchronized (MainMidlet.gameCanvas.getSurfaceView().getHolder()) {
            DisplayShadow.screen.getPixels(pixels, 0, w, x, y, w, h);
        }
        return pixels;
    }

    /** The tab the carousel shows. */
    static int tab() {
        // The carousel's frame index is the tab number.
        return screen().sprites2.getFrame();
    }

    /** Back to the main menu from any menu screen, stepping back as the back key does. */
    static void toMenu() {
        Host.start();
        // Waits past the splash first.
        Host.waitFor(() -> GameCanvas.currentState > 0, 20000);
        while (GameCanvas.currentState != 3) {
            // Settles each state, presses back once and allows 1500 ms for the transition before
            // looking again.
            Host.waitState(GameCanvas.currentState);
            Host.back();
            Host.idle(1500);
        }
        Host.waitState(3);
    }

    /** The main menu showing the given tab, stepping forward through the carousel. */
    static void toTab(int tab) {
        toMenu();
        // Only steps forward, wrapping after tab 8.
        while (tab() != tab) {
            press(NEXT);
        }
    }

    /** Opens the screen of a tab from the main menu and waits until it shows. */
    static void open(int tab, int state) {
        toTab(tab);
        Host.tap(START[0], START[1]);
        Host.waitState(state);
    }

    /** Taps a carousel arrow and waits for its transition to end. */
    static void press(int[] arrow) {
        Host.tap(arrow[0], arrow[1]);
        // scrollLocked stays set while the carousel moves.
        Host.waitFor(() -> !screen().scrollLocked, 3000);
    }
}
