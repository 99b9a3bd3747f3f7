/*
 * Reaches stage select through MenuTest.open(0, 12) and taps fixed screen points, reading each
 * choice from BattleScene2.mapCode. Index 1 holds the difficulty, 2 the level within the chapter
 * and 3 the chapter. The second test leaves stage select for the team screen (13) and the story
 * (16) and ends in state 5; its name sorts after the first.
 */
package game.lrg.td.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stage select and the story dialogue before a level (which leaves the menus, so it runs
 * last). The activation prompt on the third level is PurchaseTest's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
    static final int[] LEVEL2 = {245, 178}, DIFF1 = {310, 325}, DIFF2 = {180, 385}, DIFF3 = {310, 385},
            PREV_CHAPTER = {50, 367}, NEXT_CHAPTER = {50, 445};

    @Test
    public void aStageSelectPicksChapterLevelAndDifficultyWithinTheLocks() throws Exception {
        toStageSelect();
        // code is the live array, so every later assertion sees the effect of the taps.
        byte[] code = BattleScene2.mapCode;
        tap(LEVEL2);
        assertEquals(1, code[2]);
        tap(DIFF1);
        assertEquals(1, code[1]);
        tap(DIFF2); // locked until the level is won on difficulty 1
        assertEquals(1, code[1]);
        // Setting levelStars[1], the entry for the chosen level, to 3 lets the DIFF3 tap through.
        GameCanvas.levelStars[1] = 3;
        tap(DIFF3);
        assertEquals(3, code[1]);
        tap(NEXT_CHAPTER); // locked until level 4 is reached
        assertEquals(0, code[3]);
        GameCanvas.unlockedLevels[3] = 1;
        tap(NEXT_CHAPTER);
        assertEquals(1, code[3]);
        // Changing chapter resets the level to 0.
        assertEquals(0, code[2]);
        tap(LEVEL2); // level 5 not reached
        assertEquals(0, code[2]);
        Host.shot("stage_chapter2");
        tap(PREV_CHAPTER);
        assertEquals(0, code[3]);
        tap(LEVEL2);
        tap(DIFF1);
        Host.tap(745, 30);
        Host.waitState(13);
        // selectedLevel is zero-based, 1 for level 2, while difficulty keeps the value the DIFF1
        // tap set.
        assertEquals(1, GameCanvas.selectedLevel);
        assertEquals(1, GameCanvas.difficulty);
    }

    @Test
    public void bStoryDialogueStepsLineByLineThenStartsTheBattle() throws Exception {
        toStageSelect();
        Host.tap(245, 108);
        Host.tap(180, 325);
        Host.tap(745, 30);
        Host.waitState(13);
        // From the team screen, the same corner tap asks about the tutorial, and no goes on to the
        // story.
        Host.tap(745, 30);
        assertEquals("是否进入教程？", shadowOf(Host.dialog()).getTitle().toString());
        Host.answer(false);
        Host.waitState(16);
        BattleDialogue story = MainMidlet.gameCanvas.storyScreen;
        int lines = story.dialogueLines.length;
        for (int line = 1; line <= lines; line++) {
            Host.waitFor(() -> story.slideOffset == 0, 3000);
            Host.tap(400, 240);
            // Each tap advances one line until the last. With 4 lines the taps give 1, 2, 3 and 3,
            // and the last tap finishes the story instead of advancing.
            assertEquals(Math.min(line, lines - 1), story.lineIndex);
        }
        Host.shot("story_last_line");
        assertTrue(story.finished);
        assertEquals(5, GameCanvas.nextState);
        Host.waitState(5);
    }

    private static void toStageSelect() {
        MenuTest.open(0, 12);
    }

    private static void tap(int[] at) {
        Host.tap(at[0], at[1]);
    }
}
