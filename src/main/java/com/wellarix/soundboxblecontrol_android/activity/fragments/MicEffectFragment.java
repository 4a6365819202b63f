/*
 * Drives a microphone effect panel: four vertical sliders, three knobs and a switch, each turning
 * into command bytes sent to the current device through the base class. Sliders map progress to a
 * signed value by subtracting 12 and always send all four values together. While a knob turns, its
 * values go out through the throttled sendData, and the settled value goes out through
 * sendDataDelayed. A user slider drag sends only on release, while programmatic slider moves send
 * through the throttle. Every onResume re-centres the sliders, and a second button opens the DSP
 * settings screen.
 */
package com.wellarix.soundboxblecontrol_android.activity.fragments;

import android.content.Intent;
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

import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.SoundEffectDSPActivity;
import com.wellarix.soundboxblecontrol_android.activity.views.CarKnobsControlView;
import com.wellarix.soundboxblecontrol_android.activity.views.VerticalSeekBar;

import app.protocol.ByteUtil;

import util.EventType;

public class MicEffectFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {


    /**
     * Set on each resume from the facade's last address.
     */
    private DeviceConnection connectedDevice;


    private Button effectToggleButton;
    private Button dspSettingsButton;
    private VerticalSeekBar seekBar0, seekBar1, seekBar2, seekBar3;
    private TextView valueLabel0, valueLabel1, valueLabel2, valueLabel3;
    private Button resetButton;

    private CarKnobsControlView knob0, knob1, knob2;

    // 获取滑动条的值（减去 12）
    private int[] getSliderValues() {
        // The array order follows the fields, not the view ids: seekBar1 is seekbar_2 and seekBar3
        // is seekbar_6. Progress 12 gives 0, 20 gives 8, and 0 gives -12.
        return new int[] {
                seekBar0.getProgress() - 12,
                seekBar1.getProgress() - 12,
                seekBar2.getProgress() - 12,
                seekBar3.getProgress() - 12
        };
    }


    // 重置滑动条
    public void resetSliders(View view) {
        // setProgress calls onProgressChanged with fromUser false only when the value actually
        // changes. Labels and a throttled send follow from these calls; the final send below
        // carries all four centred values, as the throttle may drop the per-bar sends.
        seekBar0.setProgress(12);
        seekBar1.setProgress(12);
        seekBar2.setProgress(12);
        seekBar3.setProgress(12);
        sendDataDelayed(ByteUtil.buildMicEffectCommand(getSliderValues()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_fragment_mic_effect, container, false);
    }

    @Override
    public void onEventMainThread(Message msg) {
        if (msg.what == EventType.AB_MAIN_TO_FM.toNumber()) {

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // 只处理非用户触发的进度变化，用户拖动在 onStopTrackingTouch 中处理
        if (fromUser) return;

        // Label updates here mirror onStopTrackingTouch, so programmatic and user changes display
        // the same signed number.
        int id = seekBar.getId();
        int value = progress - 12;
        // The throttle below is shared with the knobs, so a knob send less than 200 ms earlier
        // drops this slider send.
        switch (id) {
            case R.id.seekbar_0: valueLabel0.setText(String.valueOf(value)); break;
            case R.id.seekbar_2: valueLabel1.setText(String.valueOf(value)); break;
            case R.id.seekbar_3: valueLabel2.setText(String.valueOf(value)); break;
            case R.id.seekbar_6: valueLabel3.setText(String.valueOf(value)); break;
        }

        // 执行 sendData
        if(passesThrottle())
            sendData(ByteUtil.buildMicEffectCommand(getSliderValues()));
    }

    @Override
    public void onResume() {
        super.onResume();

        String lastAddress = BluetoothFacade.getInstance().getLastAddress();
        connectedDevice = BluetoothFacade.getInstance().getDevice(lastAddress); // 获取正在连接的设备

        // This runs after onViewCreated in the fragment lifecycle, so the slider fields are
        // already set. Each return to the screen centres all four bars and sends the centred
        // values.
        resetSliders(null);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int id = seekBar.getId();
        // Labels change only on release for user drags, because onProgressChanged ignores fromUser
        // updates.
        int value = seekBar.getProgress() - 12;
        switch (id) {
            case R.id.seekbar_0: valueLabel0.setText(String.valueOf(value)); break;
            case R.id.seekbar_2: valueLabel1.setText(String.valueOf(value)); break;
            case R.id.seekbar_3: valueLabel2.setText(String.valueOf(value)); break;
            case R.id.seekbar_6: valueLabel3.setText(String.valueOf(value)); break;
        }

        // The final value of a drag is not subject to the throttle, so a send dropped moments
        // earlier does not suppress it.
        sendDataDelayed(ByteUtil.buildMicEffectCommand(getSliderValues()));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 在这里编写依赖布局的逻辑

        // 切换按钮逻辑
        effectToggleButton = view.findViewById(R.id.tablayout_btn_0);
        // Starts unselected each time the view is created; nothing here reads the device's switch
        // state.
        effectToggleButton.setSelected(false);
        effectToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips first and the new state is then sent, so pressing once from
                // unselected sends true.
                effectToggleButton.setSelected(!effectToggleButton.isSelected());
                sendData(ByteUtil.buildMicSwitchCommand(effectToggleButton.isSelected()));
            }
        });

        // 跳转 DSP 页面
        dspSettingsButton = view.findViewById(R.id.tablayout_btn_1);
        dspSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SoundEffectDSPActivity.class);
                startActivity(intent);
            }
        });

        knob0 = view.findViewById(R.id.control_0);
        knob0.setAngleRate(1);
        knob0.setRange(0, 16, 8, false);
        knob0.setOnValueChangeListener(new CarKnobsControlView.OnValueChangeListener() {
            @Override
            public void onValueChanging(int value) {
                // Values sent while the knob turns go through the fragment-wide throttle, so at
                // most one throttled send goes out per 200 ms across all controls here.
                if(passesThrottle()) {
                    sendData(ByteUtil.buildMicKnobCommand(0, value));
                }
            }

            @Override
            public void onValueChanged(int value) {
                // The settled value is sent without the throttle, so the device ends on the knob's
                // final position.
                sendDataDelayed(ByteUtil.buildMicKnobCommand(0, value));
            }
        });

        knob1 = view.findViewById(R.id.control_1);
        knob1.setAngleRate(1);
        knob1.setRange(0, 24, 8, false);
        knob1.setOnValueChangeListener(new CarKnobsControlView.OnValueChangeListener() {
            @Override
            public void onValueChanging(int value) {
                if(passesThrottle()) {
                    // This knob sends index 2 and knob2 sends index 3. The index passed to
                    // buildMicKnobCommand is what tells the knobs apart in the command.
                    sendData(ByteUtil.buildMicKnobCommand(2, value));
                }
            }

            @Override
            public void onValueChanged(int value) {
                sendDataDelayed(ByteUtil.buildMicKnobCommand(2, value));
            }
        });

        knob2 = view.findViewById(R.id.control_2);
        knob2.setAngleRate(1);
        knob2.setRange(0, 24, 8, false);
        knob2.setOnValueChangeListener(new CarKnobsControlView.OnValueChangeListener() {
            @Override
            public void onValueChanging(int value) {
                if(passesThrottle()) {
                    sendData(ByteUtil.buildMicKnobCommand(3, value));
                }
            }

            @Override
            public void onValueChanged(int value) {
                sendDataDelayed(ByteUtil.buildMicKnobCommand(3, value));
            }
        });

        // Initialize seek bars
        seekBar0 = view.findViewById(R.id.seekbar_0);
        // Bars use ids seekbar_0, _2, _3 and _6, and the same suffixes select the labels below;
        // both progress callbacks switch on these ids.
        seekBar1 = view.findViewById(R.id.seekbar_2);
        seekBar2 = view.findViewById(R.id.seekbar_3);
        seekBar3 = view.findViewById(R.id.seekbar_6);


        // Initialize value labels
        valueLabel0 = view.findViewById(R.id.seekbar_value_0);
        valueLabel1 = view.findViewById(R.id.seekbar_value_2);
        valueLabel2 = view.findViewById(R.id.seekbar_value_3);
        valueLabel3 = view.findViewById(R.id.seekbar_value_6);

        // Attach listeners
        seekBar0.setOnSeekBarChangeListener(this);
        // Listeners are attached only after the labels are found, because every progress callback
        // writes to a label.
        seekBar1.setOnSeekBarChangeListener(this);
        seekBar2.setOnSeekBarChangeListener(this);
        seekBar3.setOnSeekBarChangeListener(this);

        // 重置按钮点击事件
        resetButton = view.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Centres all four bars and sends their values, the same as on resume.
                resetSliders(v);
            }
        });
    }
}
