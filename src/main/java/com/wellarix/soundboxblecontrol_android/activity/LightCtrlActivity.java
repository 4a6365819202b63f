/*
 * Drives a light's power, colour and brightness from one screen and keeps the controls in step
 * with the device's reported state. Two tabs switch between a colour picker with preset swatches
 * and a white picker with white presets, and updateTabPanels shows one set while hiding the other.
 * The brightness slider and both pickers send commands while moving only when canSendCommand()
 * allows, then send one last command through sendFinalCommand when the gesture ends.
 * refreshLightInfo applies power and brightness from the last connected device's attribute map, on
 * resume and whenever a light-info refresh event arrives while the activity is active.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import androidx.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import app.device.BluetoothFacade;
import app.device.DeviceConnection;
import app.protocol.ByteUtil;
import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.views.ColorPickerView;
import util.EventType;

public class LightCtrlActivity extends BaseStackActivity {

    private static final String TAG = "LightCtrlActivity";

    private TabLayout tabLayout;

    private ImageButton powerButton;

    /**
     * These two panels are toggled together with the two pickers, so only the panel matching the
     * selected tab is visible.
     */
    private View colorsPanel;
    private View whitePanel;

    private ColorPickerView colorPicker;
    private ColorPickerView whiteColorPicker;
    private ImageView pickerImage;
    private SeekBar brightnessSeekBar;

    private ImageButton scenarioButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_lightctrl);

        colorsPanel = findViewById(R.id.sel_panel_colors);
        whitePanel = findViewById(R.id.sel_panel_white);
        scenarioButton = findViewById(R.id.light_btn_scenario);

        tabLayout = findViewById(R.id.color_type_select);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#0099b9"));
        tabLayout.setTabTextColors(getResources().getColor(R.color.color_Light_Select_Tab_unselected), Color.parseColor("#0099b9"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // Tags 0 and 1 match the positions that updateTabPanels tests. The first tab is added
        // already selected, so the colour side is the starting view.
        tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.light_type_colors)).setTag(0), 0, true);
        tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.light_type_white)).setTag(1), 1, false);

        // The listener is registered only after both tabs are added, so selecting tab 0 at
        // creation raises no callback before the pickers exist. The tag check passes for both tabs
        // because each has a tag.
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener<TabLayout.Tab>() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Integer tabType = (Integer)tab.getTag();
                if( tabType != null ){
                    updateTabPanels();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        powerButton = this.findViewById(R.id.btn_power);
        pickerImage = this.findViewById(R.id.img_picker);

        brightnessSeekBar = findViewById(R.id.light_brightness_seekbar);
        // setMin exists only from API 26. On older releases the minimum stays at its default of 0,
        // so the range is 0 to 16 either way and starts at 7.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            brightnessSeekBar.setMin(0);
        }
        brightnessSeekBar.setMax(0x10);
        brightnessSeekBar.setProgress(0x07);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send a command. The setProgress in refreshLightInfo reports
                // fromUser as false, so syncing from the device does not echo a brightness command
                // back.
                if( fromUser ){
                    if( canSendCommand() ){
                        sendCommand(ByteUtil.brightnessCommand(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the slider always sends the resting value through sendFinalCommand,
                // even when intermediate values were skipped because canSendCommand() returned
                // false.
                sendFinalCommand(ByteUtil.brightnessCommand(seekBar.getProgress()));
            }
        });

        // init pickers
        this.initColorPickers();

        // update panels
        updateTabPanels();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the device state each time this screen returns to the foreground, so changes
        // made while another screen was in front are shown.
        this.refreshLightInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both pickers get the same setup and share pickerImage, and both report through colorCommand.
     * Changing events are gated by canSendCommand(), while the settled colour always goes through
     * sendFinalCommand.
     */
    private void initColorPickers(){
        this.colorPicker = findViewById(R.id.color_picker);
        this.colorPicker.init(this, pickerImage, 25);
        this.colorPicker.setColorChangedListener(new ColorPickerView.OnColorChangedListener(){
            @Override
            public void onColorChanged(int r, int g, int b) {
                sendFinalCommand(ByteUtil.colorCommand(r,g,b));
            }
            @Override
            public void onColorChanging(int r, int g, int b) {
                if( canSendCommand() ) {
                    sendCommand(ByteUtil.colorCommand(r,g,b));
                }
            }
        });

        this.whiteColorPicker = findViewById(R.id.color_picker_white);
        this.whiteColorPicker.init(this, pickerImage, 25);
        this.whiteColorPicker.setColorChangedListener(new ColorPickerView.OnColorChangedListener(){
            @Override
            public void onColorChanged(int r, int g, int b) {
                sendFinalCommand(ByteUtil.colorCommand(r,g,b));
            }
            @Override
            public void onColorChanging(int r, int g, int b) {
                if( canSendCommand() ) {
                    sendCommand(ByteUtil.colorCommand(r,g,b));
                }
            }
        });
    }

    @Override
    public void onEventMainThread(Message msg) {
        // msg.obj is cast to String, so a message carrying any other object type throws
        // ClassCastException here. The address is only checked for null.
        String address = (String)msg.obj;

        // A refresh runs only when the event carries an address and the activity is active. The
        // address is not compared with anything, so an event for any address re-reads the last
        // connected device.
        if (msg.what == EventType.AB_REFRESH_LIGHT_INFO.toNumber() && address != null ) {
            if( this.isActive() ) {
                this.refreshLightInfo();
            }
        }
    }

    private void refreshLightInfo(){
        // The device is looked up by the last used address. When no connection is found, the
        // controls are left unchanged.
        DeviceConnection device = BluetoothFacade.getInstance().getDevice(BluetoothFacade.getInstance().getLastAddress());
        if( device != null ){
            Boolean status = (Boolean)device.getAttributes().get("key_light_power_status");
            Integer r = (Integer)device.getAttributes().get("key_light_color_r");
            Integer g = (Integer)device.getAttributes().get("key_light_color_g");
            Integer b = (Integer)device.getAttributes().get("key_light_color_b");
            Integer brightness = (Integer)device.getAttributes().get("key_light_color_brightness");
            Integer index = (Integer)device.getAttributes().get("key_light_color_index");
            Integer scenario = (Integer)device.getAttributes().get("key_light_scenario_index");

            if( brightness != null ){
                // The Integer is unboxed against the int progress. Progress is set only when it
                // differs from the device value.
                if( brightness != brightnessSeekBar.getProgress() ){
                    brightnessSeekBar.setProgress(brightness);
                }
            }

            if( status != null ){
                // A selected button means the light is off. A status of true (on) leaves the
                // button unselected.
                powerButton.setSelected(!status);
            }
        }

    }

    /**
     * Dereferences both pickers, so it must run after initColorPickers, and onCreate calls it last
     * for that reason. Positions other than 0 or 1 leave visibility untouched. INVISIBLE keeps the
     * hidden views' layout space, so switching tabs does not shift the layout.
     */
    public void updateTabPanels(){
        if( tabLayout.getSelectedTabPosition() == 0 ){
            // colors
            colorPicker.setVisibility(View.VISIBLE);
            whiteColorPicker.setVisibility(View.INVISIBLE);
            scenarioButton.setVisibility(View.VISIBLE);

            this.whitePanel.setVisibility(View.INVISIBLE);
            this.colorsPanel.setVisibility(View.VISIBLE);

        }else if( tabLayout.getSelectedTabPosition() == 1 ){
            // white
            colorPicker.setVisibility(View.INVISIBLE);
            whiteColorPicker.setVisibility(View.VISIBLE);
            scenarioButton.setVisibility(View.INVISIBLE);

            this.whitePanel.setVisibility(View.VISIBLE);
            this.colorsPanel.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Toggles first, then sends the inverse of the new selected state. If the light is on
     * (unselected), a click selects the button and sends powerCommand(false). refreshLightInfo
     * overwrites this view state with the device's reported status whenever it runs.
     */
    public void powerBtnClick(View v){
        // set powerButton status
        this.powerButton.setSelected(!this.powerButton.isSelected());
        sendCommand(ByteUtil.powerCommand(!this.powerButton.isSelected()));
    }

    /**
     * Each preset swatch sends its fixed RGB triple straight through sendCommand, without the
     * canSendCommand() check used for drags.
     */
    public void redBtnClick(View view) {
        sendCommand(ByteUtil.colorCommand(255,0,0));
    }

    public void orangeBtnClick(View view) {
        sendCommand(ByteUtil.colorCommand(255,127,0));
    }

    public void yellowBtnClick(View view) {
        sendCommand(ByteUtil.colorCommand(255,255,0));
    }

    public void greenBtnClick(View view) {
        sendCommand(ByteUtil.colorCommand(0,255,0));
    }

    public void blueBtnClick(View view) {
        sendCommand(ByteUtil.colorCommand(0,0,255));
    }

    public void purpleBtnClick(View view) {
        sendCommand(ByteUtil.colorCommand(0xab,0x00,0xff));
    }

    /**
     * The white presets run from a bluish tint (229,228,255) through pure white to warm tones such
     * as (240,129,12).
     */
    public void white0BtnClick(View view) {
        sendCommand(ByteUtil.colorCommand(229,228,255));
    }

    public void white1BtnClick(View view) {
        sendCommand(ByteUtil.colorCommand(255,255,255));
    }

    public void white2BtnClick(View v){
        sendCommand(ByteUtil.colorCommand(254,217,72));
    }

    public void white3BtnClick(View v){
        sendCommand(ByteUtil.colorCommand(244,156,3));
    }

    public void white4BtnClick(View v){
        sendCommand(ByteUtil.colorCommand(240,129,12));
    }

    /**
     * Opens the scenario grid. This screen stays underneath and refreshes in onResume when the
     * user returns.
     */
    public void scenaioBtnClick(View v){
        Intent intent = new Intent(this,LightScenarioActivity.class);
        startActivity(intent);
    }
}
