package ble;

import android.os.Message;

import de.greenrobot.event.EventBus;

/**
 * Posts a BLE_* code, optionally with a device address in obj, on the event bus.
 */
public class BleEventDispatcher {

    public static void post(int code) {
        post(code, null);
    }

    public static void post(int code, String address) {
        Message msg = Message.obtain();
        msg.what = code;
        msg.obj = address;
        EventBus.getDefault().post(msg);
    }
}
