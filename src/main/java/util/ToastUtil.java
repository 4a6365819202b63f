/*
 * Holds the last toast in a static field. show cancels it before making a new one from the
 * application context, and cancel clears the field so a second cancel does nothing.
 */
package util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one short toast at a time; a new one replaces the toast still on screen, and cancel()
 * removes it.
 */
public class ToastUtil {

    private static Toast toast;

    public static void show(Context context, String text) {
        cancel();
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
