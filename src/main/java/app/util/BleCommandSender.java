package app.util;

import android.os.Message;

import de.greenrobot.event.EventBus;

/**
 * Posts device events (AB_* / CAR_* codes) on the event bus as a Message: what = code,
 * obj = device address or null, arg1 = value.
 */
public class BleCommandSender {

    public static void sendEvent(int code) {
        sendDeviceEventWithValue(code, 0, null);
    }

    public static void sendEventWithValue(int code, int value) {
        sendDeviceEventWithValue(code, value, null);
    }

    public static void sendDeviceEvent(int code, String address) {
        sendDeviceEventWithValue(code, 0, address);
    }

    public static void sendDeviceEventWithValue(int code, int value, String address) {
        Message msg = Message.obtain();
        msg.what = code;
        msg.arg1 = value;
        msg.obj = address;
        EventBus.getDefault().post(msg);
    }
}
