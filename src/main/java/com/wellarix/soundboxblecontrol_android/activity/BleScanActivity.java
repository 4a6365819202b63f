/*
 * Lists the Bluetooth devices known to BluetoothFacade, scans for more, and returns the chosen
 * device's address to the activity that started it. A scan starts on creation when nothing is
 * connected and again whenever the wait view is tapped. Events arriving in onEventMainThread
 * toggle the wait animation on scan start and end, reload the list, or turn an add-connect request
 * into a selection or a fresh scan; others go to the base class. Choosing a device selects it in
 * the facade, sends a connect command if a device is connected, and finishes with result code 2
 * and the address under "idString". Media keys drive the music player when canControlMusic allows.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.DeviceListAdapter;
import app.device.BluetoothFacade;
import app.device.DeviceConnection;
import app.protocol.ByteUtil;
import ble.BleCommand;
import ble.BleEventDispatcher;
import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.views.ZWaitView;
import player.MusicPlayerManager;
import player.PlaybackController;

import java.util.List;

public class BleScanActivity extends BaseStackActivity implements DeviceListAdapter.OnDeviceSelectedListener {
    private final static String TAG = BleScanActivity.class.getSimpleName();

    private ListView deviceList;

    private DeviceListAdapter adapter;

    /**
     * The same list object the adapter was given, so a list-view position indexes the device the
     * user sees.
     */
    private List<DeviceConnection> devices;

    private ZWaitView waitView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ble_scan);

        deviceList = findViewById(R.id.list_dev);
        adapter = new DeviceListAdapter(this);
        adapter.setOnDeviceSelectedListener(this);
        deviceList.setAdapter(adapter);

        // Fires on focus or keyboard selection; it posts an add-connect event for the address and
        // also runs onDeviceSelected directly.
        deviceList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // devices stays null until the first refreshDevices in onResume, so selections
                // before then are ignored.
                if (devices != null) {
                    DeviceConnection device = devices.get(position);
                    BleEventDispatcher.post(BleCommand.BLE_ADD_DEVICE_CONNECT.toNumber(), device.getAddress());
                    onDeviceSelected(device.getAddress());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        waitView = findViewById(R.id.ble_scan);
        waitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list-update event makes this activity reload from the facade before the new
                // scan adds devices.
                BleEventDispatcher.post(BleCommand.BLE_UPDATE_DEVICE_LIST.toNumber());
                BluetoothFacade.getInstance().startScan();
            }
        });

        if (!isConnected()) {
            BluetoothFacade.getInstance().startScan();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from BluetoothFacade on every resume, so devices found while paused appear without
        // waiting for a list event.
        refreshDevices();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void refreshDevices() {
        devices = BluetoothFacade.getInstance().getDevices();
        adapter.setDevices(devices);
    }

    @Override
    public void onEventMainThread(Message msg) {

        if (msg.what == BleCommand.BLE_SCAN_START.toNumber()) {
            waitView.startWaiting();
        } else if (msg.what == BleCommand.BLE_SCAN_END.toNumber()) {
            waitView.stopWaiting();
        } else if (msg.what == BleCommand.BLE_UPDATE_DEVICE_INFO.toNumber()) {
            // device info updates need no handling here
        } else if (msg.what == BleCommand.BLE_UPDATE_DEVICE_LIST.toNumber()) {

            refreshDevices();

        } else if (msg.what == BleCommand.BLE_ADD_DEVICE_CONNECT.toNumber()) {
            String idString = (String) msg.obj;
            // Only an address the facade already knows is selected; an unknown or missing address
            // triggers a new scan.
            if (idString != null && BluetoothFacade.getInstance().getDevice(idString) != null) {
                BluetoothFacade.getInstance().selectDevice(idString);
            } else {
                BluetoothFacade.getInstance().startScan();
            }
        } else {
            super.onEventMainThread(msg);
        }
    }

    @Override
    public void onDeviceSelected(String id) {

        BluetoothFacade.getInstance().selectDevice(id);

        // The connect command goes to the device at the facade's last address, read after
        // selectDevice has run.
        if (hasDevice() && isConnected()) {
            DeviceConnection device = BluetoothFacade.getInstance().getDevice(BluetoothFacade.getInstance().getLastAddress());
            BluetoothFacade.getInstance().sendCommand(device, ByteUtil.connectCommand());
        }

        Intent intent=new Intent();
        intent.putExtra("idString",id);
        // Result code 2 with the address under "idString" is what the starting activity receives.
        setResult(2,intent);
        this.finish();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Play, pause, next and previous act only when canControlMusic holds; play-pause only
        // logs. Every key is still passed to the superclass, so default key handling still runs.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if(canControlMusic()){
                    Log.e(TAG, "KEYCODE_MEDIA_PLAY");
                    MusicPlayerManager.getInstance().setPlaying(true);
                    PlaybackController.getInstance().play();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if(canControlMusic()){
                    Log.e(TAG, "KEYCODE_MEDIA_PAUSE");
                    MusicPlayerManager.getInstance().setPlaying(false);
                    PlaybackController.getInstance().pause();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                Log.e(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");

                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if(canControlMusic()){
                    Log.e(TAG, "KEYCODE_MEDIA_NEXT");
                    // The boolean passed to getAdjacentIndex picks the direction: false here for next,
                    // true below for previous.
                    MusicPlayerManager.getInstance().setCurrentIndex(MusicPlayerManager.getInstance().getAdjacentIndex(false));
                    PlaybackController.getInstance().playCurrent();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if(canControlMusic()){
                    Log.e(TAG, "KEYCODE_MEDIA_PREVIOUS");
                    MusicPlayerManager.getInstance().setCurrentIndex(MusicPlayerManager.getInstance().getAdjacentIndex(true));
                    PlaybackController.getInstance().playCurrent();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onEventAsync(Message msg) {

    }
}
