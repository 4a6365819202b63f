/*
 * Builds a DSP effect screen whose three switches, five voice-type tabs and three sliders each
 * send one device command through sendCommand. Switches and tab changes send immediately. Sliders
 * update their value label while dragging but send only once, on release, so a drag gives a single
 * command. Every control starts off or at zero locally; nothing here reads the device's current
 * settings.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.wellarix.bluetrum.car_audio.R;

import app.protocol.ByteUtil;

public class SoundEffectDSPActivity extends BaseStackActivity {

    private Switch magicSwitch;
    private Switch mixSwitch;
    private Switch verbSwitch;
    private TabLayout tabLayout;
    private SeekBar magicSeekBar;
    private SeekBar mixSeekBar;
    private SeekBar intervalSeekBar;
    private TextView magicValueText;
    private TextView mixValueText;
    private TextView intervalValueText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_effect_dsp);

        magicSwitch = findViewById(R.id.dsp_magic_switch);
        mixSwitch = findViewById(R.id.dsp_mix_switch);
        verbSwitch = findViewById(R.id.verb_switch);

        // Fires on any checked change with the new state; each switch maps to its own command
        // builder.
        magicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendCommand(ByteUtil.buildMagicVoiceSwitch(isChecked));
            }
        });
        mixSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendCommand(ByteUtil.buildMixSwitch(isChecked));
            }
        });
        verbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendCommand(ByteUtil.buildReverbSwitch(isChecked));
            }
        });


        tabLayout = findViewById(R.id.dsp_magic_tablayout);
        // Each tab's tag holds the mode number (0 to 4) sent on selection, so labels and tags must
        // stay in this order. The first tab is selected as it is added, before the listener
        // exists, so no command goes out for it at start.
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.voice_mic_magic_voice_0)).setTag(0));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.voice_mic_magic_voice_1)).setTag(1));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.voice_mic_magic_voice_2)).setTag(2));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.voice_mic_magic_voice_3)).setTag(3));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.voice_mic_magic_voice_4)).setTag(4));

        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#0099b9"));
        tabLayout.setTabTextColors(Color.BLACK, Color.parseColor("#0099b9"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab without a tag is ignored rather than failing the Integer cast.
                Integer mode = (Integer) tab.getTag();
                if (mode != null) {
                    sendCommand(ByteUtil.buildMagicVoiceType(mode));
                }
            }
        });

        magicSeekBar = findViewById(R.id.dsp_magic_value_seekbar);
        mixSeekBar = findViewById(R.id.dsp_mix_value_seekbar);
        intervalSeekBar = findViewById(R.id.dsp_mix_inteval_seekbar);
        // setMin exists only from API 26; earlier versions always start at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            magicSeekBar.setMin(0);
            mixSeekBar.setMin(0);
            intervalSeekBar.setMin(0);
        }
        // Slider ranges are 0 to 14 for magic and 0 to 16 for mix and interval; the raw progress
        // is what gets sent.
        magicSeekBar.setMax(14);
        mixSeekBar.setMax(16);
        intervalSeekBar.setMax(16);
        magicSeekBar.setProgress(0);
        mixSeekBar.setProgress(0);
        intervalSeekBar.setProgress(0);


        magicValueText = findViewById(R.id.dsp_magic_value_text);
        mixValueText = findViewById(R.id.dsp_mix_value_text);
        intervalValueText = findViewById(R.id.dsp_mix_interval_value_text);

        // Labels start from the progress of zero set above.
        magicValueText.setText(magicSeekBar.getProgress() + "");
        mixValueText.setText(mixSeekBar.getProgress() + "");
        intervalValueText.setText(intervalSeekBar.getProgress() + "");

        magicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the label, so programmatic setProgress calls leave it
                // unchanged.
                if (fromUser) {
                    magicValueText.setText(progress + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Sends the final position once per drag and also resets the label, covering taps that
            // move the thumb without reporting it as from the user.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                magicValueText.setText(seekBar.getProgress() + "");
                sendCommand(ByteUtil.buildMagicVoiceValue(seekBar.getProgress()));

            }
        });
        mixSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mixValueText.setText(progress + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Same pattern as the magic slider, sent through the mix value builder.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mixValueText.setText(seekBar.getProgress() + "");
                sendCommand(ByteUtil.buildMixValue(seekBar.getProgress()));
            }
        });
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    intervalValueText.setText(progress + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Same pattern, sent through the mix interval builder.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                intervalValueText.setText(seekBar.getProgress() + "");
                sendCommand(ByteUtil.buildMixInterval(seekBar.getProgress()));
            }
        });
    }

    /**
     * These lifecycle overrides only delegate to the base class; the screen holds nothing to save
     * or release.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
    }


    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
