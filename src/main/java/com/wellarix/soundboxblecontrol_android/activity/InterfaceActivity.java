/*
 * Runs the AUX input screen: a play toggle plus the same volume panel and recording controls as
 * the FM screen, with recording allowed only when isFunctionSupported(262144) holds. User actions
 * become commands sent through the base class's sendCommand or sendFinalCommand. Device state
 * arrives as events, is read back from device attributes into the views, and any other event goes
 * to the base class. Each resume re-checks record control visibility and re-reads volume and
 * record status.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import androidx.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.protocol.ByteUtil;
import com.wellarix.bluetrum.car_audio.R;
import util.EventType;
import util.TimeFormatter;
import util.ToastUtil;

public class InterfaceActivity extends BaseStackActivity {

    private ImageButton playButton;

    private ImageButton recordButton;
    private TextView recordStatusText;
    private View volumePanel;
    private SeekBar volumeSeekBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_interface);
        playButton = findViewById(R.id.aux_play);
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            volumeSeekBar.setMin(0);
        }

        // Drag updates are sent only when canSendCommand holds; the release value always goes out
        // through sendFinalCommand.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && InterfaceActivity.this.canSendCommand()) {
                    InterfaceActivity.this.sendCommand(ByteUtil.setVolume(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                InterfaceActivity.this.sendFinalCommand(ByteUtil.setVolume(seekBar.getProgress()));

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Visibility is re-evaluated on each resume so it follows the current device's feature
        // flags.
        updateRecordVisibility();

        // true also hides the volume panel whenever the screen returns.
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

    public void playClick(View view) {
        ImageButton button = (ImageButton) view;
        // The button flips first and its new state is sent; updateAuxPlayState later sets it from
        // the device's reported status.
        button.setSelected(!button.isSelected());

        sendCommand(ByteUtil.setAuxPlay(button.isSelected()));
    }

    @Override
    public void onEventMainThread(Message msg) {

        if (msg.what == EventType.AB_AUX_PLAY_AND_RECORD_STATUS.toNumber()) {

            // One combined event carries both states, so play state and record status are
            // refreshed together.
            updateAuxPlayState();
            refreshRecordStatus();

        } else if (msg.what == EventType.AB_RECORD_STATUS.toNumber()) {
            refreshRecordStatus();
        } else if (msg.what == EventType.AB_RECORD_PLAY_STATUS.toNumber()) {
            refreshRecordStatus();
        } else if (msg.what == EventType.AB_RECORD_TIME.toNumber()) {
            refreshRecordStatus();
        } else if (msg.what == EventType.AB_RECORD_PLAY_TIME.toNumber()) {
            refreshRecordStatus();
        } else if (EventType.AB_VOLUME_INFO.toNumber() == msg.what) {
            refreshVolume(false);
        } else {
            super.onEventMainThread(msg);
        }

    }

    public void volumeBtnClick(View view) {
        volumePanel.setVisibility(View.VISIBLE);
        showPanel(volumePanel, true);

    }

    public void recordBtnClick(View view) {
        // Recording is refused with a toast unless the device reports the flag that shows the button.
        if (!isFunctionSupported(262144)) {
            ToastUtil.show(this, getResources().getString(R.string.func_not_supported));
            return;
        }
        // The button flips before the device answers; refreshRecordStatus later overwrites it, and
        // the text starts at zero elapsed time.
        recordButton.setSelected(!recordButton.isSelected());
        sendCommand(ByteUtil.buildRecordSwitch(recordButton.isSelected()));

        if (recordButton.isSelected()) {
            recordStatusText.setText(String.format(getResources().getString(R.string.recording) + "(%s)",
                    TimeFormatter.format(0)));
        } else {
            recordStatusText.setText(getResources().getString(R.string.record));
        }
    }

    private void updateAuxPlayState() {
        if (hasDevice()) {

            Boolean status = (Boolean) getDeviceValue("key_aux_play_status");
            playButton.setSelected(status);
        }
    }

    public void refreshVolume(boolean hidePanel) {

        // hidePanel is true on resume, where the volume panel is also hidden.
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

            // Playback of a recording takes precedence over recording, and the text changes only
            // when the matching time is present.
            if (recordPlayStatus != null && recordPlayStatus) {
                recordButton.setSelected(false);
                if (recordPlayTime != null)
                    recordStatusText.setText(String.format(getResources().getString(R.string.record_play_file) + "(%s)",
                            TimeFormatter.format(recordPlayTime)));
            } else if (recordStatus != null && recordStatus) {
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
        if (!isFunctionSupported(262144)) {
            recordButton.setVisibility(View.INVISIBLE);
            recordStatusText.setVisibility(View.INVISIBLE);
        } else {
            recordButton.setVisibility(View.VISIBLE);
            recordStatusText.setVisibility(View.VISIBLE);
        }
    }
}
