/*
 * Drives an FM radio screen: a seek bar from 87.5 to 108.0 MHz in 0.1 MHz steps, a grid of stored
 * stations from FmListAdapter, step and channel buttons, a scan toggle, and volume and recording
 * controls. Every user action becomes a command sent through the base class's sendCommand or
 * sendFinalCommand. Device state arrives as events in onEventMainThread and is read from the
 * current DeviceConnection's attributes, then copied into the views. A frequency appears in three
 * units: seek bar progress (tenths of MHz minus 875), display value (tenths of MHz) and device
 * value (display times ten). currentDevice is re-read on every onResume, and station-list and scan
 * events are applied only when their address matches it.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.adapter.FmListAdapter;
import app.device.BluetoothFacade;
import app.device.DeviceConnection;
import app.protocol.ByteUtil;
import com.wellarix.bluetrum.car_audio.R;
import util.EventType;
import util.TimeFormatter;
import util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class FMActivity extends BaseStackActivity implements FmListAdapter.FmValueListener {

    /**
     * Band tables read by FmListAdapter, indexed by band type (FM1, FM2, FM3, AM1, AM2): the format
     * pattern of a station value, and the two divisors applied to the value before formatting.
     * FM values are in 10 kHz steps (9750 -> "97.5"), AM values in kHz (1008 -> "1008").
     */
    public static final String[] BAND_FORMATS = {"%.1f", "%.1f", "%.1f", "%d", "%d"};
    public static final int[] BAND_VALUE_DIVISORS = {10, 10, 10, 1, 1};
    public static final int[] BAND_DISPLAY_DIVISORS = {10, 10, 10, 1, 1};

    /**
     * Starting at -1 makes the first drag event always pass the 200 ms throttle.
     */
    private long lastSeekTime=-1;

    private Handler handler = new Handler(Looper.getMainLooper());

    private static final String TAG = FMActivity.class.getSimpleName();

    private TextView frequencyText;

    private ImageButton scanButton;
    private SeekBar frequencySeekBar;

    private GridView radioGrid;

    private FmListAdapter radioAdapter;

    private ImageButton recordButton;
    private TextView recordStatusText;
    private View volumePanel;
    private SeekBar volumeSeekBar;

    private DeviceConnection currentDevice;

    @Override

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fm);
        scanButton=findViewById(R.id.fm_btn_scan);
        frequencyText=findViewById(R.id.fm_frequency_text);

        frequencySeekBar=findViewById(R.id.fm_seekbar);
        // Max 205 maps progress 0..205 to 875..1080 tenths of MHz, i.e. 87.5 to 108.0 MHz.
        frequencySeekBar.setMax((1080-875));
        frequencySeekBar.setProgress(0);
        frequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if(fromUser){

                    // Example: progress 100 gives 975, shown as "97.5 MHz" and sent as device
                    // value 9750.
                    int frequency=progress+875;

                    String frequencyString=String.format("%.1f MHz",frequency/10.0f);
                    FMActivity.this.frequencyText.setText(frequencyString);

                    long currentSeekTime=System.currentTimeMillis();
                    // While dragging, at most one frequency command goes out per 200 ms; positions
                    // skipped here are covered by the final command on release.
                    if((currentSeekTime-lastSeekTime)>=200){
                        FMActivity.this.sendCommand(ByteUtil.setFrequency(frequency*10));

                        lastSeekTime=currentSeekTime;
                    }

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The release position is always sent through sendFinalCommand, whatever the
                // throttle last let through.
                int frequency=seekBar.getProgress()+875;

                String frequencyString=String.format("%.1f MHz",frequency/10.0f);
                FMActivity.this.frequencyText.setText(frequencyString);

                FMActivity.this.sendFinalCommand(ByteUtil.setFrequency(frequency*10));
            }
        });


        radioGrid=findViewById(R.id.fm_grid);
        radioAdapter=new FmListAdapter(this, 0);
        // Starts the grid with a null list, the same call setRadioList makes when a scan begins.
        radioAdapter.updateValues(null, 0);
        radioGrid.setAdapter(radioAdapter);
        radioAdapter.setValueListener(this);

        initRecordViews();
    }

    private void initRecordViews() {
        recordButton = findViewById(R.id.record_btn);
        recordStatusText = findViewById(R.id.record_play_text);
        volumePanel = findViewById(R.id.volume_panel);
        volumePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumePanel.setVisibility(View.INVISIBLE);
            }
        });

        volumeSeekBar = findViewById(R.id.volume_seekbar);

        // setMin exists only from API 26; on older versions a seek bar's minimum is already zero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            volumeSeekBar.setMin(0);
        }

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Commands during a drag go out only when canSendCommand holds; the release value
                // is sent regardless.
                if (fromUser && FMActivity.this.canSendCommand()) {
                    FMActivity.this.sendCommand(ByteUtil.setVolume(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                FMActivity.this.sendFinalCommand(ByteUtil.setVolume(seekBar.getProgress()));

            }
        });
    }

    @Override
    public void onEventMainThread(Message msg) {

        // Every event reaching this method, including ones passed to the base class, must carry a
        // String or null in obj, or this cast throws.
        String idString = (String) msg.obj;

        if (msg.what == EventType.AB_FM_REFRESH_RADIOS.toNumber()) { //电台列表

            if (idString != null && currentDevice != null && idString.equals(currentDevice.getAddress())) {

                // The attribute holds the stored stations as device-unit frequencies in channel
                // order.
                setRadioList((List<Integer>) currentDevice.getAttribute("key_radios_temp"));
            }

        } else if (msg.what == EventType.AB_FM_REFRESH_RADIOINFO.toNumber()) {

            refreshRadioInfo();
        } else if (msg.what == EventType.AB_FM_REFRESH_SCAN_STATUS.toNumber()) {

            int status = msg.arg1;
            if (idString != null && currentDevice != null && idString.equals(currentDevice.getAddress())) {

                // Status 1 means a scan began, so the button lights and the grid is emptied; any
                // other value is treated as the scan ending.
                if (status == 1) {
                    scanButton.setSelected(true);

                    setRadioList(null);

                } else { //scan end
                    scanButton.setSelected(false);

                }
            }
        } else if (msg.what == EventType.AB_RECORD_STATUS.toNumber()) {
            // All four record events just re-read the full record state from the device.
            refreshRecordStatus();
        } else if (msg.what == EventType.AB_RECORD_PLAY_STATUS.toNumber()) {
            refreshRecordStatus();
        } else if (msg.what == EventType.AB_RECORD_TIME.toNumber()) {
            refreshRecordStatus();
        } else if (msg.what == EventType.AB_RECORD_PLAY_TIME.toNumber()) {
            refreshRecordStatus();
        } else if (EventType.AB_VOLUME_INFO.toNumber() == msg.what) {
            // false keeps the volume panel as it is while the seek bar follows the device.
            refreshVolume(false);
        } else {
            super.onEventMainThread(msg);
        }
    }

    private void setRadioList(List<Integer> radios) {

        // radioList is cleared and refilled in place so the adapter keeps the same list; null
        // leaves it empty.
        radioList.clear();
        if (radios != null)
            radioList.addAll(radios);

        radioAdapter.updateValues(radioList, 0);
    }

    private void refreshRadioInfo() {
        DeviceConnection device = BluetoothFacade.getInstance().getDevice(BluetoothFacade.getInstance().getLastAddress());
        if (device != null) {
            Integer deviceFrequency = (Integer) device.getAttributes().get("key_fm_current_fre");
            Integer currentChannel = (Integer) device.getAttributes().get("key_fm_current_fre_channel");
            Integer totalChannel = (Integer) device.getAttributes().get("key_fm_total_fre");

            if (deviceFrequency != null) {
                // Device value divided by ten gives tenths of MHz, clamped to 875..1080 so
                // progress stays within 0..205. Example: 9750 becomes 975, "97.5 MHz", progress
                // 100; 12000 becomes 1200, clamped to 1080.
                int frequency = deviceFrequency / 10;
                if (frequency > 1080) {
                    frequency = 1080;
                }
                if (frequency < 875) {
                    frequency = 875;
                }

                String frequencyString = String.format("%.1f MHz", frequency / 10.0f);

                frequencyText.setText(frequencyString);
                frequencySeekBar.setProgress(frequency - 875); //根据电台频率来移动seekbar位置
            }

            if (currentChannel != null) {
                // The device numbers channels from 1, the adapter positions from 0.
                radioAdapter.setSelectedPosition(currentChannel - 1);
            }
        }
    }

    private ArrayList<Integer> radioList = new ArrayList<>();

    private int currentIndex = 0;

    public void btnRadioClick(View view) {
        Button btnRadio = (Button) view;

        // The tag must be an Integer grid position; missing or out-of-range tags are ignored.
        Integer index = (Integer) btnRadio.getTag();
        //根据不同的按钮修改seekbar的进度
        if (index != null && index >= 0 && index < radioList.size()) {
            radioAdapter.setSelectedPosition(index);
            updateFrequencyDisplay();
        }
    }

    // 更新电台频率显示
    public void updateFrequencyDisplay() {
        // Only a selection inside radioList is shown and sent. Example: stored 9750 gives 975,
        // "97.5 MHz", progress 100, and channel position + 1 is sent.
        if (radioAdapter.getSelectedPosition() >= 0 && radioAdapter.getSelectedPosition() < radioList.size()) {
            Integer frequency = radioList.get(radioAdapter.getSelectedPosition()) / 10;
            String frequencyString = String.format("%.1f MHz", frequency / 10.0f);
            frequencyText.setText(frequencyString);
            frequencySeekBar.setProgress(frequency - 875);

            //通知设备调到我们选中的电台
            sendCommand(ByteUtil.selectChannel(radioAdapter.getSelectedPosition() + 1));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        updateRecordVisibility();

        String currentId = BluetoothFacade.getInstance().getLastAddress();
        // Null when the facade has no device for its last address; station and scan events are
        // then ignored.
        currentDevice = BluetoothFacade.getInstance().getDevice(currentId);

        refreshVolume(true);
        refreshRecordStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void scanBtnClick(View view) {
        scanButton.setSelected(!scanButton.isSelected());
        // The button is flipped first, and its new state chooses between start and stop scan.
        if (scanButton.isSelected()) { // Scan FM
            sendCommand(ByteUtil.startScan());
        } else { // End Scan FM
            sendCommand(ByteUtil.stopScan());
        }

    }

    public void leftBtnClick(View view) {

        // SeekBar clamps progress to 0..max, so at the band edge the same frequency is read back
        // and sent again.
        frequencySeekBar.setProgress(frequencySeekBar.getProgress() - 1);
        int frequency = frequencySeekBar.getProgress() + 875;
        String frequencyString = String.format("%.1f MHz", frequency / 10.0f);
        frequencyText.setText(frequencyString);

        sendCommand(ByteUtil.setFrequency(frequency * 10));
    }



    public void leftEndBtnClick(View view) { //向左选择电台

        // A selection past the end moves to the last station, one above zero steps back, and zero
        // or below stays put; updateFrequencyDisplay then sends the channel only if the selection
        // is inside the list.
        if (radioAdapter.getSelectedPosition() > radioList.size()) {
            radioAdapter.setSelectedPosition(radioList.size() - 1);
        } else if (radioAdapter.getSelectedPosition() > 0 && radioAdapter.getSelectedPosition() <= radioList.size()) {
            radioAdapter.setSelectedPosition(radioAdapter.getSelectedPosition() - 1);
        }
        updateFrequencyDisplay();
    }

    public void rightBtnClick(View view) {

        frequencySeekBar.setProgress(frequencySeekBar.getProgress() + 1);
        int frequency = frequencySeekBar.getProgress() + 875;
        String frequencyString = String.format("%.1f MHz", frequency / 10.0f);
        frequencyText.setText(frequencyString);

        sendCommand(ByteUtil.setFrequency(frequency * 10));

    }

    public void rightEndBtnClick(View view) { //向右选择电台
        // A negative selection jumps to the first station, otherwise it steps forward until the
        // last, where it stays and the same channel is sent again.
        if (radioAdapter.getSelectedPosition() < 0) {
            radioAdapter.setSelectedPosition(0);
        } else if (radioAdapter.getSelectedPosition() >= 0 && radioAdapter.getSelectedPosition() < radioList.size() - 1) {
            radioAdapter.setSelectedPosition(radioAdapter.getSelectedPosition() + 1);
        }
        updateFrequencyDisplay();
    }

    @Override
    public void onValueLongClick(Integer frequency, int position) {
    }

    @Override
    public void onValueClick(Integer frequency, int position) {
        // The clicked value is in device units; dividing and multiplying by ten rounds it down, so
        // 9755 shows "97.5 MHz" and is sent as 9750.
        int shortFrequency = frequency / 10;
        String frequencyString = String.format("%.1f MHz", shortFrequency / 10.0f);
        frequencyText.setText(frequencyString);
        frequencySeekBar.setProgress(shortFrequency - 875);

        // With stored stations the device is told the channel number; with an empty list it is
        // tuned by frequency instead.
        if (radioList.size() > 0) {
            sendCommand(ByteUtil.selectChannel(position + 1));
        } else {
            sendCommand(ByteUtil.setFrequency(shortFrequency * 10));
        }
    }

    public void volumeBtnClick(View view) {
        volumePanel.setVisibility(View.VISIBLE);
        showPanel(volumePanel, true);
    }

    public void recordBtnClick(View view) {
        // Recording is refused with a toast unless isFunctionSupported(32) holds, the same test
        // updateRecordVisibility uses to hide the record controls.
        if (!isFunctionSupported(32)) {
            ToastUtil.show(this, getResources().getString(R.string.func_not_supported));
            return;
        }
        // The button flips before the device answers; refreshRecordStatus later overwrites it from
        // the device's reported state, and the text starts at zero elapsed time.
        recordButton.setSelected(!recordButton.isSelected());
        sendCommand(ByteUtil.buildRecordSwitch(recordButton.isSelected()));

        if (recordButton.isSelected()) {
            recordStatusText.setText(String.format(getResources().getString(R.string.recording) + "(%s)",
                    TimeFormatter.format(0)));
        } else {
            recordStatusText.setText(getResources().getString(R.string.record));
        }

    }

    public void refreshVolume(boolean hidePanel) {

        // hidePanel is true on resume, where the volume panel is also hidden. Event-driven refreshes
        // leave the panel as it is.
        if (hidePanel)
            volumePanel.setVisibility(View.INVISIBLE);

        if (hasDevice()) {

            Integer maxVolume = (Integer) getDeviceValue("key_music_volume_max_temp");
            Integer currentVolume = (Integer) getDeviceValue("key_music_volume_current_temp");

            // If either value is missing, the seek bar keeps its previous range and position.
            if (maxVolume == null || currentVolume == null) {

            } else {
                // The max is set before the progress so the new volume is not clamped to an older,
                // smaller max.
                volumeSeekBar.setMax(maxVolume);
                volumeSeekBar.setProgress(currentVolume);
            }
        }
    }

    public void refreshRecordStatus() {
        if (hasDevice()) {
            Boolean recordStatus = (Boolean) getDeviceValue("key_record_status");
            Boolean recordPlayStatus = (Boolean) getDeviceValue("key_record_play_status");
            Integer recordTime = (Integer) getDeviceValue("key_record_time");
            Integer recordPlayTime = (Integer) getDeviceValue("key_record_play_time");

            // Playback of a recording takes precedence over recording. The text changes only when
            // the matching time is present, so the button can update while the text keeps its old
            // value.
            if (recordPlayStatus != null && recordPlayStatus) {
                //正在播放录制的文件
                recordButton.setSelected(false);
                if (recordPlayTime != null)
                    recordStatusText.setText(String.format(getResources().getString(R.string.record_play_file) + "(%s)",
                            TimeFormatter.format(recordPlayTime)));
            } else if (recordStatus != null && recordStatus) {
                //正在录制
                recordButton.setSelected(true);
                if (recordTime != null)
                    recordStatusText.setText(String.format(getResources().getString(R.string.recording) + "(%s)",
                            TimeFormatter.format(recordTime)));
            } else {
                recordButton.setSelected(false);
                recordStatusText.setText(getResources().getString(R.string.record));
            }
        }
    }

    private void updateRecordVisibility() {
        // Runs on every resume so the record controls follow the current device's feature flags.
        if (!isFunctionSupported(32)) {
            recordButton.setVisibility(View.INVISIBLE);
            recordStatusText.setVisibility(View.INVISIBLE);
        } else {
            recordButton.setVisibility(View.VISIBLE);
            recordStatusText.setVisibility(View.VISIBLE);
        }
    }
}
