/*
 * Writes debug-level log lines, passing the string "null" when the message is null.
 */
package util;

import android.util.Log;

/**
 * Debug logging through android.util.Log.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg == null ? "null" : msg);
    }
}
