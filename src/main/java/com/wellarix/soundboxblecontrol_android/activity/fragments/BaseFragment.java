/*
 * Base class for the effect fragments. It finds the current device from the facade's last address,
 * sends command bytes to it, and limits rapid sends with a 200 ms throttle. It registers with
 * EventBus in onStart and unregisters in onDestroy, so subclasses receive Message events just by
 * overriding the empty handlers.
 */
package com.wellarix.soundboxblecontrol_android.activity.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import codec.HexUtil;

import app.device.BluetoothFacade;
import app.device.DeviceConnection;

import util.Logger;

import de.greenrobot.event.EventBus;

public class BaseFragment extends Fragment {
    private static final String logTag = "BaseFragment";

    /**
     * Time of the last accepted send. Starting at 0 means the first passesThrottle call always
     * passes.
     */
    private long lastThrottleTime = 0;
    private int throttleIntervalMs = 200;

    private long lastRequestTime = 0;
    private int delayMs = 600;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingRunnable = null;
    private int timeoutMs = 3000;
    private Handler delayHandler = new Handler(Looper.getMainLooper());
    Runnable delayedRunnable = null;

    /**
     * Returns null when no connection exists for the last address; callers cast the result
     * themselves.
     */
    protected Object getDeviceParam(String key) {
        String lastAddress = BluetoothFacade.getInstance().getLastAddress();
        DeviceConnection connection = BluetoothFacade.getInstance().getDevice(lastAddress);

        return connection != null ? connection.getAttributes().get(key) : null;
    }

    /**
     * One instance is shared by every control of a fragment. With the 200 ms interval, calls at
     * 1000, 1150 and 1210 ms return true, false, true. A rejected call leaves the timestamp
     * unchanged, so the window is measured from the last accepted send.
     */
    public boolean passesThrottle() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastThrottleTime >= throttleIntervalMs) {
            resetThrottle(); // 更新上次发送时间
            return true; // 允许发送
        }
        return false; // 丢弃本次发送
    }

    public boolean isDeviceConnected() {
        String lastAddress = BluetoothFacade.getInstance().getLastAddress();
        DeviceConnection connection = BluetoothFacade.getInstance().getDevice(lastAddress);
        return connection != null && connection.getState() == DeviceConnection.ConnectionState.connected;
    }

    public void resetThrottle() {
        lastThrottleTime = System.currentTimeMillis(); // 更新上次发送时间
    }

    protected void sendData(byte[] data) {
        Logger.log(logTag, "(Ready)sendDataForSelectedDevice:" + HexUtil.toHex(data));
        String lastAddress = BluetoothFacade.getInstance().getLastAddress(); // 获取设备地址
        DeviceConnection connection = BluetoothFacade.getInstance().getDevice(lastAddress);

        // With no connection the bytes are logged and then dropped without any error.
        if (connection != null) {
            BluetoothFacade.getInstance().writeCharacteristic(connection, data);  // 发送到设备
        }
    }

    protected void sendDataDelayed(byte[] data)
    {
        Logger.log(logTag, "(Ready)sendDataForSelectedDeviceDelay:" + HexUtil.toHex(data));
        String lastAddress = BluetoothFacade.getInstance().getLastAddress();
        DeviceConnection connection = BluetoothFacade.getInstance().getDevice(lastAddress);
        if (connection != null) {
            // Differs from sendData only in passing the bytes to sendCommand instead of
            // writeCharacteristic.
            BluetoothFacade.getInstance().sendCommand(connection, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Registration outlives onStop, so it is removed here. The check covers the case where
        // onStart never ran.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * EventBus dispatches by these method names. The bodies are empty, so a subclass overrides
     * only the threading mode it needs.
     */
    public void onEvent(Message msg) {
    }

    public void onEventMainThread(Message msg) {

    }

    public void onEventBackgroundThread(Message msg) {

    }

    public void onEventAsync(Message msg) {

    }

    @Override
    public void onStart() {
        super.onStart();

        // The check avoids registering twice when onStart runs again after onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
}
