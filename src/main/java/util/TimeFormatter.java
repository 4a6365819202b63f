/*
 * Clamps negative input to 0, then prints whole minutes and the remaining seconds, each at least
 * two digits, e.g. 65 gives "01:05".
 */
package util;

import java.util.Locale;

/**
 * Formats a number of seconds as "mm:ss" (minutes keep counting past 59, e.g. 3725 -> "62:05").
 */
public class TimeFormatter {

    public static String format(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
