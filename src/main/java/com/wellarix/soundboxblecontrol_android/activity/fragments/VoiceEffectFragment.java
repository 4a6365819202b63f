/*
 * Drives a music effect panel: eight vertical sliders, five knobs and a row of six preset tabs,
 * each sending command bytes to the current device through the base class. Sliders send all eight
 * values together, each shifted by 12. Knobs send throttled values while turning and an
 * unthrottled final value. Selecting a tab sends its tag. On resume and on each
 * CAR_EQ_REFRESH_INFO event, refreshFromDevice copies cached device attributes onto the knobs and
 * tabs. That refresh shares the throttle with outgoing sends and never touches the sliders.
 */
package com.wellarix.soundboxblecontrol_android.activity.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.device.BluetoothFacade;
import app.device.DeviceConnection;

import com.google.android.material.tabs.TabLayout;
import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.views.CarKnobsControlView;
import com.wellarix.soundboxblecontrol_android.activity.views.VerticalSeekBar;

import app.protocol.ByteUtil;

import carevent.CarEventType;

public class VoiceEffectFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Set on each resume from the facade's last address.
     */
    private DeviceConnection connectedDevice;


    private TabLayout effectTabLayout;

    private CarKnobsControlView knob0, knob1, knob2, knob3, knob4;
    private VerticalSeekBar seekBar0, seekBar1, seekBar2, seekBar3, seekBar4, seekBar5, seekBar6, seekBar7;
    private TextView valueLabel0, valueLabel1, valueLabel2, valueLabel3,
            valueLabel4, valueLabel5, valueLabel6, valueLabel7;
    private Button resetButton;



    // 获取滑动条的值（减去 12）
    private int[] getSliderValues() {
        // The array order follows the fields, which here match seekbar_0 to seekbar_7 one to one.
        // Progress 12 gives 0, so a centred bar sends 0.
        return new int[] {
                seekBar0.getProgress() - 12,
                seekBar1.getProgress() - 12,
                seekBar2.getProgress() - 12,
                seekBar3.getProgress() - 12,
                seekBar4.getProgress() - 12,
                seekBar5.getProgress() - 12,
                seekBar6.getProgress() - 12,
                seekBar7.getProgress() - 12
        };
    }

    public void refreshFromDevice() {
        // This shares the 200 ms throttle with the controls. A refresh arriving within 200 ms of a
        // send is skipped with no retry, and a refresh that passes resets the window, dropping
        // throttled control sends in the next 200 ms.
        if(!isDeviceConnected() || !passesThrottle())
            return;

        // Each attribute is cast to Integer. A null result leaves the matching control unchanged.
        Integer musicVolumeCurrentTemp = (Integer) getDeviceParam("key_music_volume_current_temp");
        Integer musicVolumeBassCurrentTemp = (Integer) getDeviceParam("key_music_volume_bass_current_temp");
        Integer musicVolumeTrebleCurrentTemp = (Integer) getDeviceParam("key_music_volume_treble_current_temp");
        Integer effectEQIndexTemp = (Integer) getDeviceParam("key_music_effectEQ_index_current_temp");
        Integer eqLrCurrentTemp = (Integer) getDeviceParam("key_eq_L_R_current_temp");
        Integer eqRaCurrentTemp = (Integer) getDeviceParam("key_eq_R_A_current_temp");
        Integer loudStateCurrentTemp = (Integer) getDeviceParam("key_loud_state");
        Integer muteStateCurrentTemp = (Integer) getDeviceParam("key_mute_state");

        // Only a value that differs from the knob's current one is written.
        if(musicVolumeCurrentTemp != null && musicVolumeCurrentTemp != knob0.getValue())
            knob0.setValue(musicVolumeCurrentTemp, false);

        if(musicVolumeBassCurrentTemp != null && musicVolumeBassCurrentTemp != knob1.getValue())
            knob1.setValue(musicVolumeBassCurrentTemp, false);

        if(musicVolumeTrebleCurrentTemp != null && musicVolumeTrebleCurrentTemp != knob2.getValue())
            knob2.setValue(musicVolumeTrebleCurrentTemp, false);

        // eqRa feeds knob3, whose sends use index 5, while eqLr feeds knob4, which uses index 4.
        if(eqRaCurrentTemp != null && eqRaCurrentTemp != knob3.getValue())
            knob3.setValue(eqRaCurrentTemp, false);

        if(eqLrCurrentTemp != null && eqLrCurrentTemp != knob4.getValue())
            knob4.setValue(eqLrCurrentTemp, false);

        // The upper bound keeps getTabAt within the six tabs. select() fires onTabSelected, so a
        // preset changed on the device is sent back to it as a tab command.
        if(effectEQIndexTemp != null && effectEQIndexTemp != effectTabLayout.getSelectedTabPosition() && effectEQIndexTemp < effectTabLayout.getTabCount())
            effectTabLayout.getTabAt(effectEQIndexTemp).select();

    }

    // 重置滑动条
    public void resetSliders(View view) {
        // Called here only from the reset button. Each setProgress that moves a bar triggers a
        // labelled, throttled send, and the unthrottled send below carries all eight centred
        // values.
        seekBar0.setProgress(12);
        seekBar1.setProgress(12);
        seekBar2.setProgress(12);
        seekBar3.setProgress(12);
        seekBar4.setProgress(12);
        seekBar5.setProgress(12);
        seekBar6.setProgress(12);
        seekBar7.setProgress(12);

        sendDataDelayed(ByteUtil.buildVoiceEffectCommand(getSliderValues()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_fragment_voice_effect, container, false);
    }

    @Override
    public void onEventMainThread(Message msg) {
        // Other message types are ignored.
        if (msg.what == CarEventType.CAR_EQ_REFRESH_INFO.toNumber()) {
            refreshFromDevice();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // 只处理非用户触发的进度变化，用户拖动在 onStopTrackingTouch 中处理
        if (fromUser) return;

        int id = seekBar.getId();
        // Progress 5 shows as -7 and progress 12 as 0.
        int value = progress - 12;
        // The throttled send below carries all eight values, so a bar change inside another
        // control's 200 ms window goes out only with a later send.
        switch (id) {
            case R.id.seekbar_0:
                valueLabel0.setText(String.valueOf(value));
                break;
            case R.id.seekbar_1:
                valueLabel1.setText(String.valueOf(value));
                break;
            case R.id.seekbar_2:
                valueLabel2.setText(String.valueOf(value));
                break;
            case R.id.seekbar_3:
                valueLabel3.setText(String.valueOf(value));
                break;
            case R.id.seekbar_4:
                valueLabel4.setText(String.valueOf(value));
                break;
            case R.id.seekbar_5:
                valueLabel5.setText(String.valueOf(value));
                break;
            case R.id.seekbar_6:
                valueLabel6.setText(String.valueOf(value));
                break;
            case R.id.seekbar_7:
                valueLabel7.setText(String.valueOf(value));
                break;
        }

        // 执行 sendData
        if(passesThrottle())
            sendData(ByteUtil.buildVoiceEffectCommand(getSliderValues()));
    }

    @Override
    public void onResume() {
        super.onResume();

        String lastAddress = BluetoothFacade.getInstance().getLastAddress();
        connectedDevice = BluetoothFacade.getInstance().getDevice(lastAddress); // 获取正在连接的设备

        // This runs after onViewCreated, so the knobs and tabs exist. It does nothing if the
        // device is disconnected or a send passed the throttle in the last 200 ms.
        refreshFromDevice();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int id = seekBar.getId();
        // Labels for user drags change only on release, because onProgressChanged returns early
        // for fromUser.
        int value = seekBar.getProgress() - 12;
        switch (id) {
            case R.id.seekbar_0:
                valueLabel0.setText(String.valueOf(value));
                break;
            case R.id.seekbar_1:
                valueLabel1.setText(String.valueOf(value));
                break;
            case R.id.seekbar_2:
                valueLabel2.setText(String.valueOf(value));
                break;
            case R.id.seekbar_3:
                valueLabel3.setText(String.valueOf(value));
                break;
            case R.id.seekbar_4:
                valueLabel4.setText(String.valueOf(value));
                break;
            case R.id.seekbar_5:
                valueLabel5.setText(String.valueOf(value));
                break;
            case R.id.seekbar_6:
                valueLabel6.setText(String.valueOf(value));
                break;
            case R.id.seekbar_7:
                valueLabel7.setText(String.valueOf(value));
                break;
        }

        // A drag sends nothing until release; this unthrottled send carries all eight current
        // values.
        sendDataDelayed(ByteUtil.buildVoiceEffectCommand(getSliderValues()));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 在这里编写依赖布局的逻辑

        effectTabLayout = view.findViewById(R.id.tablayout);
        // Each tab's tag equals its position, 0 to 5, and the tag is what onTabSelected sends. The
        // first addTab on an empty layout selects that tab before the listener exists, so no
        // command goes out for it.
        effectTabLayout.addTab(effectTabLayout.newTab().setText(getResources().getString(R.string.car_voice_music_effect_type_0)).setTag(0));
        effectTabLayout.addTab(effectTabLayout.newTab().setText(getResources().getString(R.string.car_voice_music_effect_type_1)).setTag(1));
        effectTabLayout.addTab(effectTabLayout.newTab().setText(getResources().getString(R.string.car_voice_music_effect_type_2)).setTag(2));
        effectTabLayout.addTab(effectTabLayout.newTab().setText(getResources().getString(R.string.car_voice_music_effect_type_3)).setTag(3));
        effectTabLayout.addTab(effectTabLayout.newTab().setText(getResources().getString(R.string.car_voice_music_effect_type_4)).setTag(4));
        effectTabLayout.addTab(effectTabLayout.newTab().setText(getResources().getString(R.string.car_voice_music_effect_type_5)).setTag(5));
// 设置指示器的颜色，设置为透明就看不到
        effectTabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
// 自定义tab的样式
        effectTabLayout.setTabTextColors(Color.parseColor("#F0FFFFFF"), Color.parseColor("#0099b9"));
// 设置tab模式

        effectTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Fixed mode shows all six tabs at once, without scrolling.
        effectTabLayout.setTabMode(TabLayout.MODE_FIXED);

// 设置tab的选中事件
        effectTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The null check skips untagged tabs, though all six tabs here carry a tag.
                // Reselecting the current tab sends nothing, since onTabReselected is empty.
                Integer effectTabIndex = (Integer) tab.getTag();
                if(effectTabIndex != null)
                    sendData(ByteUtil.buildVoiceTabCommand(3, effectTabIndex));
            }
        });

        // Both values come from the device cache. If either is missing, both fall back, so a
        // maximum of 30 with no current value becomes 18 and 8, and the 30 is discarded.
        Integer musicVolumeMaxTemp = (Integer) getDeviceParam("key_music_volume_max_temp");
        Integer musicVolumeCurrentTemp = (Integer) getDeviceParam("key_music_volume_current_temp");
        if(musicVolumeMaxTemp == null || musicVolumeCurrentTemp == null) {
            musicVolumeMaxTemp = 18;
            musicVolumeCurrentTemp = 8;
        }


        knob0 = view.findViewById(R.id.control_0);
        knob0.setAngleRate(1);
        // The device maximum and current volume become the second and third setRange arguments.
        // They are read once at view creation; later refreshes change only the value.
        knob0.setRange(0, musicVolumeMaxTemp, musicVolumeCurrentTemp, false);
        knob0.setOnValueChangeListener(new CarKnobsControlView.OnValueChangeListener() {
            @Override
            public void onValueChanging(int value) {
                if(passesThrottle()) {
                    // Values sent while the volume knob turns are throttled against every other
                    // control in this fragment.
                    sendData(ByteUtil.buildKnobCommand(0, value));
                }
            }

            @Override
            public void onValueChanged(int value) {
                // Sent without the throttle, so the device ends on the settled value.
                sendDataDelayed(ByteUtil.buildKnobCommand(0, value));
            }
        });

        knob1 = view.findViewById(R.id.control_1);
        knob1.setAngleRate(1);
        // The four tone knobs share setRange(-7, 7, 0, false). They differ only in the index
        // passed to buildKnobCommand: 1, 2, 5 and 4 for knob1 to knob4.
        knob1.setRange(-7, 7, 0, false);
        knob1.setOnValueChangeListener(new CarKnobsControlView.OnValueChangeListener() {
            @Override
            public void onValueChanging(int value) {
                if(passesThrottle()) {
                    sendData(ByteUtil.buildKnobCommand(1, value));
                }
            }

            @Override
            public void onValueChanged(int value) {
                sendDataDelayed(ByteUtil.buildKnobCommand(1, value));
            }
        });

        knob2 = view.findViewById(R.id.control_2);
        knob2.setAngleRate(1);
        knob2.setRange(-7, 7, 0, false);
        knob2.setOnValueChangeListener(new CarKnobsControlView.OnValueChangeListener() {
            @Override
            public void onValueChanging(int value) {
                if(passesThrottle()) {
                    sendData(ByteUtil.buildKnobCommand(2, value));
                }
            }

            @Override
            public void onValueChanged(int value) {
                sendDataDelayed(ByteUtil.buildKnobCommand(2, value));
            }
        });

        knob3 = view.findViewById(R.id.control_3);
        knob3.setAngleRate(1);
        knob3.setRange(-7, 7, 0, false);
        knob3.setOnValueChangeListener(new CarKnobsControlView.OnValueChangeListener() {
            @Override
            public void onValueChanging(int value) {
                if(passesThrottle()) {
                    sendData(ByteUtil.buildKnobCommand(5, value));
                }
            }

            @Override
            public void onValueChanged(int value) {
                sendDataDelayed(ByteUtil.buildKnobCommand(5, value));
            }
        });

        knob4 = view.findViewById(R.id.control_4);
        knob4.setAngleRate(1);
        knob4.setRange(-7, 7, 0, false);
        knob4.setOnValueChangeListener(new CarKnobsControlView.OnValueChangeListener() {
            @Override
            public void onValueChanging(int value) {
                if(passesThrottle()) {
                    sendData(ByteUtil.buildKnobCommand(4, value));
                }
            }

            @Override
            public void onValueChanged(int value) {
                sendDataDelayed(ByteUtil.buildKnobCommand(4, value));
            }
        });

        // Initialize seek bars
        seekBar0 = view.findViewById(R.id.seekbar_0);
        // Ids seekbar_0 to seekbar_7 map in order to the fields and to the label ids below,
        // matching the switch cases in both progress callbacks.
        seekBar1 = view.findViewById(R.id.seekbar_1);
        seekBar2 = view.findViewById(R.id.seekbar_2);
        seekBar3 = view.findViewById(R.id.seekbar_3);
        seekBar4 = view.findViewById(R.id.seekbar_4);
        seekBar5 = view.findViewById(R.id.seekbar_5);
        seekBar6 = view.findViewById(R.id.seekbar_6);
        seekBar7 = view.findViewById(R.id.seekbar_7);

        // Initialize value labels
        valueLabel0 = view.findViewById(R.id.seekbar_value_0);
        valueLabel1 = view.findViewById(R.id.seekbar_value_1);
        valueLabel2 = view.findViewById(R.id.seekbar_value_2);
        valueLabel3 = view.findViewById(R.id.seekbar_value_3);
        valueLabel4 = view.findViewById(R.id.seekbar_value_4);
        valueLabel5 = view.findViewById(R.id.seekbar_value_5);
        valueLabel6 = view.findViewById(R.id.seekbar_value_6);
        valueLabel7 = view.findViewById(R.id.seekbar_value_7);

        // Attach listeners
        seekBar0.setOnSeekBarChangeListener(this);
        // Listeners are attached only after all labels are found, because every progress callback
        // writes a label.
        seekBar1.setOnSeekBarChangeListener(this);
        seekBar2.setOnSeekBarChangeListener(this);
        seekBar3.setOnSeekBarChangeListener(this);
        seekBar4.setOnSeekBarChangeListener(this);
        seekBar5.setOnSeekBarChangeListener(this);
        seekBar6.setOnSeekBarChangeListener(this);
        seekBar7.setOnSeekBarChangeListener(this);

        // 重置按钮点击事件
        resetButton = view.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Centres all eight bars and sends their values. Unlike in the mic panel, this
                // reset does not run on resume.
                resetSliders(v);
            }
        });
    }
}
