package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Random bytes and the app's private files.
 */
public final class RandomUtil {
    private static final Random random = new Random();

    public static byte nextByte() {
        // nextInt(256) gives 0..255, and the cast maps 128..255 to -128..-1.
        return (byte) random.nextInt(256);
    }

    public static void writeFile(Context context, String name, byte[] data, int offset, int length) {
        // MODE_PRIVATE replaces any existing file of this name.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data, offset, length);
        } catch (IOException e) {
            // A failure is only logged and never reaches the caller.
            Log.e("RandomUtil", "Could not write " + name + ": " + e.getMessage());
        }
    }
}
