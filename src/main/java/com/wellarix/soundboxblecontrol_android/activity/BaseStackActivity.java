package com.wellarix.soundboxblecontrol_android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.wellarix.soundboxblecontrol_android.BaseApplication;

import java.util.List;

import app.device.BluetoothFacade;
import app.device.DeviceConnection;
import app.protocol.ByteUtil;
import de.greenrobot.event.EventBus;
import model.MusicItem;
import player.MusicPlayerManager;
import player.PlaybackController;

/**
 * Base of every screen: keeps the screen on BaseApplication's activity stack and on the event bus,
 * and gives the screens one way each to reach the selected unit (state, attributes, sending) and
 * the phone's music player.
 */
public class BaseStackActivity extends AppCompatActivity {

    private static final int THROTTLE_MS = 200;
    private static final int SEEK_REPEAT_MS = 250;
    private static final int PANEL_ANIM_MS = 250;
    private static final int PANEL_HIDE_DELAY_MS = 2000;

    /** Mode and route last told to the unit; shared by all screens. */
    private static int currentMode = 0;
    private static int currentRoute = 0;

    private long lastSendTime = 0;
    private boolean active = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable seekRepeat = null;
    private Runnable hidePanel = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.getInstance().addActivity(this);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        stopSeek();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopSeek();
        handler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        BaseApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /** Empty handlers for the screens to override; events are android.os.Message. */
    public void onEventMainThread(Message msg) {
    }

    public void onEventAsync(Message msg) {
    }

    /** True while the screen is resumed. */
    public boolean isActive() {
        return active;
    }

    private DeviceConnection currentDevice() {
        BluetoothFacade facade = BluetoothFacade.getInstance();
        return facade.getDevice(facade.getLastAddress());
    }

    /** A unit is selected: the last address has a connection object. */
    public boolean hasDevice() {
        return currentDevice() != null;
    }

    /** The selected unit is connected. */
    public boolean isConnected() {
        DeviceConnection connection = currentDevice();
        return connection != null && connection.getState() == DeviceConnection.ConnectionState.connected;
    }

    /** An attribute of the selected unit, or null without a unit or value. */
    public Object getDeviceValue(String key) {
        DeviceConnection connection = currentDevice();
        return connection != null ? connection.getAttribute(key) : null;
    }

    /** True if the unit reports any bit of mask in its supported-function flags. */
    public boolean isFunctionSupported(int mask) {
        Object flags = getDeviceValue("key_func_supported");
        return flags instanceof Integer && (((Integer) flags) & mask) != 0;
    }

    /**
     * Returns true at most once per 200 ms and restarts the window when it does, so drags send at
     * most five values a second.
     */
    public boolean canSendCommand() {
        long now = System.currentTimeMillis();
        if (now - lastSendTime >= THROTTLE_MS) {
            lastSendTime = now;
            return true;
        }
        return false;
    }

    /** Writes the bytes to the selected unit now; dropped without a unit. */
    public void sendCommand(byte[] data) {
        DeviceConnection connection = currentDevice();
        if (connection != null) {
            BluetoothFacade.getInstance().writeCharacteristic(connection, data);
        }
    }

    /** Sends a final value (e.g. when a drag ends) through the facade's command path. */
    public void sendFinalCommand(byte[] data) {
        DeviceConnection connection = currentDevice();
        if (connection != null) {
            BluetoothFacade.getInstance().sendCommand(connection, data);
        }
    }

    /**
     * Press-and-hold seek: released == false sends the bytes now and again every 250 ms until a
     * call with released == true (or the screen pauses) stops it.
     */
    public void sendSeekCommand(final byte[] data, boolean released) {
        stopSeek();
        if (released) {
            return;
        }
        seekRepeat = new Runnable() {
            @Override
            public void run() {
                sendCommand(data);
                handler.postDelayed(this, SEEK_REPEAT_MS);
            }
        };
        seekRepeat.run();
    }

    private void stopSeek() {
        if (seekRepeat != null) {
            handler.removeCallbacks(seekRepeat);
            seekRepeat = null;
        }
    }

    /**
     * Shows the volume panel. stay == true (the user opened it) slides and fades it in and leaves it
     * until it is tapped; stay == false (the unit reported a new volume) shows it and fades it out
     * after two seconds.
     */
    public void showPanel(final View panel, boolean stay) {
        if (hidePanel != null) {
            handler.removeCallbacks(hidePanel);
            hidePanel = null;
        }
        panel.animate().cancel();
        panel.setVisibility(View.VISIBLE);
        if (stay) {
            panel.setAlpha(0f);
            panel.setTranslationY(panel.getHeight() / 4f);
            panel.animate().alpha(1f).translationY(0f).setDuration(PANEL_ANIM_MS).start();
            return;
        }
        panel.setAlpha(1f);
        panel.setTranslationY(0f);
        hidePanel = new Runnable() {
            @Override
            public void run() {
                hidePanel = null;
                panel.animate().alpha(0f).setDuration(PANEL_ANIM_MS).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        panel.setVisibility(View.INVISIBLE);
                        panel.setAlpha(1f);
                    }
                }).start();
            }
        };
        handler.postDelayed(hidePanel, PANEL_HIDE_DELAY_MS);
    }

    /** Remembers the source mode and tells the unit (with the current route). */
    public void setCurrentMode(int mode) {
        currentMode = mode;
        sendFinalCommand(ByteUtil.switchMode(currentMode, currentRoute));
    }

    /** Remembers the app route and tells the unit (with the current mode). */
    public void setRoute(int route) {
        currentRoute = route;
        sendFinalCommand(ByteUtil.switchMode(currentMode, currentRoute));
    }

    /** The phone's music player is playing. */
    public boolean isMusicPlaying() {
        return MusicPlayerManager.getInstance().isPlaying();
    }

    /** Records that the phone's music was paused by this screen. */
    public void onMusicPaused() {
        MusicPlayerManager.getInstance().setPlaying(false);
    }

    /** Pauses the phone's music. */
    protected void pausePlayback() {
        MusicPlayerManager.getInstance().setPlaying(false);
        PlaybackController.getInstance().pause();
    }

    /** Media keys may drive the phone's music once its track list is loaded. */
    public boolean canControlMusic() {
        List<MusicItem> musics = MusicPlayerManager.getInstance().getMusicList();
        return musics != null && !musics.isEmpty();
    }
}
