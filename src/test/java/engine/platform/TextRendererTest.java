/*
 * Checks TextRenderer.wrapText at text size 25. Each test needs more than one line, and every line
 * must measure no wider than the given width. English words rejoin with single spaces, so only the
 * breaking spaces are dropped. Chinese text and a single long word rejoin with nothing, so no
 * character is lost even when the word is split. A '|' forces a break and does not appear in the
 * lines.
 */
package engine.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * WrapText keeps every line within the width, at spaces, between Chinese characters and
 * at '|'.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRendererTest {
    @Test
    public void linesFitTheWidth() {
        // Set in each test because the size is set through a static call that later measurements
        // depend on.
        TextRenderer.setTextSize(25.0F);
        String words = "Build towers beside the road before the enemies reach the castle";
        String[] lines = fit(words, 200);
        assertEquals(words, String.join(" ", lines));
        String chinese = "城池的血量变为0的时候判定关卡挑战失败，可以通过购买御甲来恢复。";
        assertEquals(chinese, String.join("", fit(chinese, 200)));
        String longWord = "Supercalifragilisticexpialidocious";
        assertEquals(longWord, String.join("", fit(longWord, 100)));
    }

    @Test
    public void barStartsANewLine() {
        TextRenderer.setTextSize(25.0F);
        // Width 530 is wide enough for both halves, so the break comes from the bar alone.
        assertArrayEquals(new String[] { "织田信长", "天下人" }, TextRenderer.wrapText("织田信长|天下人", 530));
    }

    private static String[] fit(String text, int width) {
        String[] lines = TextRenderer.wrapText(text, width);
        // Demanding more than one line makes sure each case really wraps.
        assertTrue(text, lines.length > 1);
        for (String line : lines) {
            assertTrue(line, TextRenderer.measureText(line) <= width);
        }
        return lines;
    }
}
