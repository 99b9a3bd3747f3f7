/*
 * Plays a text script against the running game, one step per line. After each step it prints the
 * game's state, its gold and whether a dialog is open, so a run can be followed from the console.
 */
package game.lrg.td.core;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the game under Robolectric and plays a step file (-Dplay.steps=FILE):
 * tap X Y, drag X1 Y1 X2 Y2, back, wait MS, shot NAME, yes, no. Each step is printed with the
 * game's state and gold. No SMS result is ever delivered, so purchases stay unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    @Test
    public void play() throws Exception {
        Host.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("play.steps", "src/test/play/example.steps")))) {
            // Splitting on runs of whitespace turns a blank line into one empty word, which the
            // check below skips along with lines starting with #.
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            switch (w[0]) {
            case "tap": Host.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
            case "drag": Host.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])); break;
            case "back": Host.back(); break;
            case "wait": Host.idle(Long.parseLong(w[1])); break;
            case "shot": Host.shot(w[1]); break;
            case "yes": Host.answer(true); break;
            case "no": Host.answer(false); break;
            // Any other first word, a missing argument or a non-number ends the whole run with an
            // exception at that line.
            default: throw new IllegalArgumentException("unknown step: " + line);
            }
            android.app.AlertDialog dialog = Host.dialog();
            System.out.println(line.trim() + " -> state " + GameCanvas.currentState + ", gold " + GameCanvas.gold
                    + (dialog == null ? "" : ", dialog open"));
        }
    }
}
