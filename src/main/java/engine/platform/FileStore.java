/*
 * Reads a whole private file into memory in one call; any IOException, including a missing file,
 * becomes null.
 */
package engine.platform;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private files, those written with openFileOutput.
 */
public final class FileStore {
    /**
     * The bytes of the private file name, or null when it cannot be read.
     */
    public static byte[] read(String name) {
        // The stream closes whether or not reading succeeds.
        try (FileInputStream in = AFAPP.getInstance().openFileInput(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
