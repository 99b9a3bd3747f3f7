/*
 * Thin static wrappers over DataInputStream and DataOutputStream, so saves use Java's formats: one
 * byte per boolean, and modified UTF-8 with a two-byte length per string.
 */
package engine.platform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reads and writes the save file's booleans and strings.
 */
public final class DataIO {
    public static boolean readBoolean(DataInputStream in) throws IOException {
        // Throws EOFException when the stream has ended.
        return in.readBoolean();
    }

    public static void writeBoolean(boolean value, DataOutputStream out) throws IOException {
        out.writeBoolean(value);
    }

    /**
     * Reads a string written by DataOutputStream.writeUTF.
     */
    public static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }
}
