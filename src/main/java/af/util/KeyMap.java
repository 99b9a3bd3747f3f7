/*
 * Keeps a fixed table of 20 key codes; set overwrites one slot, and an index outside 0..19 throws.
 */
package af.util;

/**
 * The game's table of device key codes by key index, filled at start. Touch and the Android
 * key mapping in AFAPP do not read it.
 */
public final class KeyMap {
    private static final int[] codes = new int[20];

    public static void set(int index, int keyCode) {
        codes[index] = keyCode;
    }
}
