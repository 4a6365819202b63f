/*
 * Shows and edits the device's light, music and three alarm timers, and sends each change as a
 * command built by ByteUtil through sendCommand. Each timer's time lives in the tag of its text
 * view as minutes of the day; switch listeners, time-picker callbacks and refreshTimerInfo all
 * read or write those tags, so the tags are the state these handlers share. On every resume the
 * activity sends a clock sync with the phone's local time. When an AB_REFRESH_TIMER_INFO event
 * arrives, it copies the device's reported timer attributes into the views. A picker dialog opens
 * only while the matching switch is checked.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Message;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TimePicker;

import app.device.BluetoothFacade;
import app.device.DeviceConnection;
import app.protocol.ByteUtil;
import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.views.FontTextView;
import util.EventType;

import java.util.Calendar;

public class TimerActivity extends BaseStackActivity {

    private static final String TAG = TimerActivity.class.getSimpleName();

    private Switch lightSwitch;
    private Switch musicSwitch;
    private Switch alarm1Switch;
    private Switch alarm2Switch;
    private Switch alarm3Switch;

    private FontTextView lightOnText;
    private FontTextView lightOffText;
    private FontTextView musicOnText;
    private FontTextView musicOffText;

    private FontTextView alarm1Text;
    private FontTextView alarm2Text;
    private FontTextView alarm3Text;

    /**
     * Holds only the most recently opened picker, overwritten on each click, so that onDestroy can
     * dismiss it.
     */
    private TimePickerDialog timePickerDialog = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_timer);

        // The switch listeners are attached before the text views are looked up further down. This
        // works because a listener reads the text views only when the checked state changes, and
        // nothing in onCreate changes it.
        lightSwitch = findViewById(R.id.switch_timer_light);
        musicSwitch = findViewById(R.id.switch_timer_music);
        alarm1Switch = findViewById(R.id.switch_timer_alarm1);
        alarm2Switch = findViewById(R.id.switch_timer_alarm2);
        alarm3Switch = findViewById(R.id.switch_timer_alarm3);

        // Tags hold the time in minutes of the day (hour * 60 + minute)
        lightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A missing tag falls back to 0, so the command carries 00:00 for that time.
                Integer time1 = (Integer) lightOnText.getTag();
                Integer time2 = (Integer) lightOffText.getTag();
                if (time1 == null) {
                    time1 = 0;
                }
                if (time2 == null) {
                    time2 = 0;
                }
                // The listener splits the tag into hour and minute: a tag of 450 gives hour 7 (450
                // / 60) and minute 30 (450 % 60). It fires both for user taps and for setChecked
                // calls in refreshTimerInfo, so both paths send a full light command with on and
                // off times.
                sendCommand(ByteUtil.buildLightTimerCommand(b, time1 / 60, time1 % 60, time2 / 60, time2 % 60));
            }
        });
        musicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Integer time1 = (Integer) musicOnText.getTag();
                Integer time2 = (Integer) musicOffText.getTag();
                if (time1 == null) {
                    time1 = 0;
                }
                if (time2 == null) {
                    time2 = 0;
                }
                // Same split as the light switch, for the music timer's on and off times.
                sendCommand(ByteUtil.buildMusicTimerCommand(b, time1 / 60, time1 % 60, time2 / 60, time2 % 60));
            }
        });

        alarm1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each alarm has a single time, so only one tag is read and the command carries
                // one hour and minute pair.
                Integer time1 = (Integer) alarm1Text.getTag();
                if (time1 == null) {
                    time1 = 0;
                }
                sendCommand(ByteUtil.buildAlarm1Command(b, time1 / 60, time1 % 60));
            }
        });
        alarm2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Integer time1 = (Integer) alarm2Text.getTag();
                if (time1 == null) {
                    time1 = 0;
                }
                sendCommand(ByteUtil.buildAlarm2Command(b, time1 / 60, time1 % 60));
            }
        });
        alarm3Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Integer time1 = (Integer) alarm3Text.getTag();
                if (time1 == null) {
                    time1 = 0;
                }
                sendCommand(ByteUtil.buildAlarm3Command(b, time1 / 60, time1 % 60));
            }
        });

        lightOnText = findViewById(R.id.text_timer_light_on);
        lightOffText = findViewById(R.id.text_timer_light_off);
        musicOnText = findViewById(R.id.text_timer_music_on);
        musicOffText = findViewById(R.id.text_timer_music_off);
        // Every tag starts at 0. Until the device reports its times or the user picks one, pickers
        // open at 00:00 and switch commands carry 00:00.
        lightOffText.setTag(0);
        lightOnText.setTag(0);
        musicOnText.setTag(0);
        musicOffText.setTag(0);

        alarm1Text = findViewById(R.id.text_timer_alarm1);
        alarm2Text = findViewById(R.id.text_timer_alarm2);
        alarm3Text = findViewById(R.id.text_timer_alarm3);
        alarm1Text.setTag(0);
        alarm2Text.setTag(0);
        alarm3Text.setTag(0);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Calendar.getInstance uses the default time zone, so the sync sends the phone's local
        // wall-clock time.
        Calendar instance = Calendar.getInstance();
        int year = instance.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0 (January is 0), so 1 is added to send months as 1 to 12.
        int mon = instance.get(Calendar.MONTH) + 1;
        int day = instance.get(Calendar.DATE);
        int h = instance.get(Calendar.HOUR_OF_DAY);
        int min = instance.get(Calendar.MINUTE);
        int s = instance.get(Calendar.SECOND);

        // The device expects the year as an offset from 1970
        Log.e(TAG, (year - 1970) + "  " + mon + "  " + day + "  " + h + "  " + min + "  " + s);

        // Sent on every resume, including returning to this screen from another activity, not only
        // on first creation.
        sendCommand(ByteUtil.buildTimeSyncCommand(year - 1970, mon, day, h, min, s));
    }

    @Override
    public void onEventMainThread(Message message) {
        // Messages are matched by their what code; any other event is ignored here.
        if (EventType.AB_REFRESH_TIMER_INFO.toNumber() == message.what) {
            refreshTimerInfo();
        }
    }

    private void refreshTimerInfo() {
        // The device is found by the last address the facade recorded. If no connection exists for
        // it, the method returns and every view keeps its current text, tag and switch state.
        DeviceConnection curDevice = BluetoothFacade.getInstance().getDevice(BluetoothFacade.getInstance().getLastAddress());
        if (curDevice == null) {
            return;
        }

        // Attributes come back as plain objects and are cast to Integer; a stored value of another
        // type would throw ClassCastException.
        Integer isOn = (Integer) curDevice.getAttributes().get("key_timer_light_isOn");
        Integer h1 = (Integer) curDevice.getAttributes().get("key_timer_light_hourOfOn");
        Integer m1 = (Integer) curDevice.getAttributes().get("key_timer_light_minOfOn");
        Integer h2 = (Integer) curDevice.getAttributes().get("key_timer_light_hourOfOff");
        Integer m2 = (Integer) curDevice.getAttributes().get("key_timer_light_minOfOff");
        // The light group is updated only when all five keys are present. If any is missing, the
        // whole group keeps its old values rather than mixing old and new times.
        if (isOn != null && h1 != null && m1 != null && h2 != null && m2 != null) {
            lightOnText.setText(String.format("%02d:%02d", h1, m1));
            lightOffText.setText(String.format("%02d:%02d", h2, m2));
            // The tag is rebuilt from the reported parts, for example hour 7 and minute 30 give 30
            // + 60 * 7 = 450.
            lightOnText.setTag(m1 + 60 * h1);
            lightOffText.setTag(m2 + 60 * h2);
            // Set after the tags: if this changes the checked state, the switch listener sends a
            // command built from them, so it repeats the reported times.
            lightSwitch.setChecked(isOn == 1);
        }

        isOn = (Integer) curDevice.getAttributes().get("key_timer_music_isOn");
        h1 = (Integer) curDevice.getAttributes().get("key_timer_music_hourOfOn");
        m1 = (Integer) curDevice.getAttributes().get("key_timer_music_minOfOn");
        h2 = (Integer) curDevice.getAttributes().get("key_timer_music_hourOfOff");
        m2 = (Integer) curDevice.getAttributes().get("key_timer_music_minOfOff");
        // Music follows the light pattern: it needs all five keys, and its tags are written before
        // setChecked so that a listener triggered by a state change sends the reported times.
        if (isOn != null && h1 != null && m1 != null && h2 != null && m2 != null) {
            musicOnText.setText(String.format("%02d:%02d", h1, m1));
            musicOffText.setText(String.format("%02d:%02d", h2, m2));
            musicOnText.setTag(m1 + 60 * h1);
            musicOffText.setTag(m2 + 60 * h2);
            // Any isOn value other than 1 unchecks the switch.
            musicSwitch.setChecked(isOn == 1);
        }

        isOn = (Integer) curDevice.getAttributes().get("key_timer_alarm1_isOn");
        h1 = (Integer) curDevice.getAttributes().get("key_timer_alarm1_hour");
        m1 = (Integer) curDevice.getAttributes().get("key_timer_alarm1_min");
        // Each alarm needs only three keys: on flag, hour and minute.
        if (isOn != null && h1 != null && m1 != null) {
            alarm1Text.setText(String.format("%02d:%02d", h1, m1));
            alarm1Text.setTag(m1 + 60 * h1);
            // If this changes the checked state, the alarm listener fires and sends a command
            // built from the tag set just above.
            alarm1Switch.setChecked(isOn == 1);
        }

        isOn = (Integer) curDevice.getAttributes().get("key_timer_alarm2_isOn");
        h1 = (Integer) curDevice.getAttributes().get("key_timer_alarm2_hour");
        m1 = (Integer) curDevice.getAttributes().get("key_timer_alarm2_min");
        if (isOn != null && h1 != null && m1 != null) {
            alarm2Text.setText(String.format("%02d:%02d", h1, m1));
            alarm2Text.setTag(m1 + 60 * h1);
            alarm2Switch.setChecked(isOn == 1);
        }

        isOn = (Integer) curDevice.getAttributes().get("key_timer_alarm3_isOn");
        h1 = (Integer) curDevice.getAttributes().get("key_timer_alarm3_hour");
        m1 = (Integer) curDevice.getAttributes().get("key_timer_alarm3_min");
        if (isOn != null && h1 != null && m1 != null) {
            alarm3Text.setText(String.format("%02d:%02d", h1, m1));
            alarm3Text.setTag(m1 + 60 * h1);
            alarm3Switch.setChecked(isOn == 1);
        }
    }

    public void lightOnTimerClick(View view) {

        // While the light timer is switched off, tapping a time does nothing, so times can only be
        // edited for an enabled timer.
        if (!lightSwitch.isChecked()) {
            return;
        }

        Integer time1 = (Integer) lightOnText.getTag();
        if (time1 == null) {
            time1 = 0;
        }
        Integer time2 = (Integer) lightOffText.getTag();
        if (time2 == null) {
            time2 = 0;
        }

        // The off time is copied when the dialog opens. The command therefore carries this value
        // even if a refresh rewrites the off tag while the dialog is showing.
        final int finalOffTime = time2;
        // The picker opens at the stored time, split from the tag, and the final true selects a
        // 24-hour view.
        timePickerDialog = new TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                lightOnText.setText(String.format("%02d:%02d", hourOfDay, minute));
                lightOnText.setTag(minute + 60 * hourOfDay);
                // The command reads the switch state at the moment the time is set and pairs the
                // new on time with the off time captured above.
                sendCommand(ByteUtil.buildLightTimerCommand(lightSwitch.isChecked(), hourOfDay, minute, finalOffTime / 60, finalOffTime % 60));
            }
        }, time1 / 60, time1 % 60, true);
        timePickerDialog.setTitle(getResources().getString(R.string.timer_light_title) + ":" + getResources().getString(R.string.timer_light_on_title));
        timePickerDialog.show();

    }

    public void lightOffTimerClick(View view) {

        if (!lightSwitch.isChecked()) {
            return;
        }

        Integer time1 = (Integer) lightOnText.getTag();
        if (time1 == null) {
            time1 = 0;
        }
        Integer time2 = (Integer) lightOffText.getTag();
        if (time2 == null) {
            time2 = 0;
        }

        // Mirror of lightOnTimerClick: the on time is captured at open, and the picked value
        // replaces only the off time.
        final int finalOnTime = time1;
        timePickerDialog = new TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                lightOffText.setText(String.format("%02d:%02d", hourOfDay, minute));
                lightOffText.setTag(minute + 60 * hourOfDay);
                // The picked hour and minute go into the off slots, after the captured on time.
                sendCommand(ByteUtil.buildLightTimerCommand(lightSwitch.isChecked(), finalOnTime / 60, finalOnTime % 60, hourOfDay, minute));
            }
        }, time2 / 60, time2 % 60, true);
        timePickerDialog.setTitle(getResources().getString(R.string.timer_light_title) + ":" + getResources().getString(R.string.timer_light_off_title));
        timePickerDialog.show();
    }

    public void musicOnTimerClick(View view) {

        if (!musicSwitch.isChecked()) {
            return;
        }

        // Both tags are read, but only the on time seeds this picker; the off time is kept for the
        // command.
        Integer time1 = (Integer) musicOnText.getTag();
        if (time1 == null) {
            time1 = 0;
        }
        Integer time2 = (Integer) musicOffText.getTag();
        if (time2 == null) {
            time2 = 0;
        }

        final int finalOffTime = time2;
        timePickerDialog = new TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                musicOnText.setText(String.format("%02d:%02d", hourOfDay, minute));
                musicOnText.setTag(minute + 60 * hourOfDay);
                // Unlike the light timer, the music commands always send true for the enabled flag
                // instead of reading the switch. A switch that was checked when the dialog opened
                // therefore stays reported as on.
                sendCommand(ByteUtil.buildMusicTimerCommand(true, hourOfDay, minute, finalOffTime / 60, finalOffTime % 60));
            }
        }, time1 / 60, time1 % 60, true);
        timePickerDialog.setTitle(getResources().getString(R.string.timer_music_title) + ":" + getResources().getString(R.string.timer_music_on_title));
        timePickerDialog.show();
    }

    public void musicOffTimerClick(View view) {

        if (!musicSwitch.isChecked()) {
            return;
        }

        Integer time1 = (Integer) musicOnText.getTag();
        if (time1 == null) {
            time1 = 0;
        }
        Integer time2 = (Integer) musicOffText.getTag();
        if (time2 == null) {
            time2 = 0;
        }

        // The on time is captured when the dialog opens, and the picked value replaces only the
        // off slots.
        final int finalOnTime = time1;
        timePickerDialog = new TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                musicOffText.setText(String.format("%02d:%02d", hourOfDay, minute));
                musicOffText.setTag(minute + 60 * hourOfDay);
                // Sends true as the enabled flag, as musicOnTimerClick does, together with the
                // captured on time and the newly picked off time.
                sendCommand(ByteUtil.buildMusicTimerCommand(true, finalOnTime / 60, finalOnTime % 60, hourOfDay, minute));
            }
        }, time2 / 60, time2 % 60, true);
        timePickerDialog.setTitle(getResources().getString(R.string.timer_music_title) + ":" + getResources().getString(R.string.timer_music_off_title));
        timePickerDialog.show();
    }

    public void alarm1OnTimerClick(View view) {

        if (!alarm1Switch.isChecked()) {
            return;
        }

        // The alarm pickers use a single tag, both to seed the dialog and as the only time in the
        // command.
        Integer time1 = (Integer) alarm1Text.getTag();
        if (time1 == null) {
            time1 = 0;
        }

        timePickerDialog = new TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                alarm1Text.setText(String.format("%02d:%02d", hourOfDay, minute));
                alarm1Text.setTag(minute + 60 * hourOfDay);
                // Alarm commands always send true for the enabled flag; the switch state is not
                // read, though the dialog opens only while the switch is checked.
                sendCommand(ByteUtil.buildAlarm1Command(true, hourOfDay, minute));
            }
        }, time1 / 60, time1 % 60, true);
        timePickerDialog.setTitle(getResources().getString(R.string.timer_alarm_1_title));
        timePickerDialog.show();
    }

    public void alarm2OnTimerClick(View view) {

        if (!alarm2Switch.isChecked()) {
            return;
        }

        Integer time1 = (Integer) alarm2Text.getTag();
        if (time1 == null) {
            time1 = 0;
        }

        timePickerDialog = new TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                alarm2Text.setText(String.format("%02d:%02d", hourOfDay, minute));
                alarm2Text.setTag(minute + 60 * hourOfDay);
                // Same flow as alarm 1, writing alarm 2's text and tag before sending.
                sendCommand(ByteUtil.buildAlarm2Command(true, hourOfDay, minute));
            }
        }, time1 / 60, time1 % 60, true);
        timePickerDialog.setTitle(getResources().getString(R.string.timer_alarm_2_title));
        timePickerDialog.show();
    }

    public void alarm3OnTimerClick(View view) {

        if (!alarm3Switch.isChecked()) {
            return;
        }

        Integer time1 = (Integer) alarm3Text.getTag();
        if (time1 == null) {
            time1 = 0;
        }

        timePickerDialog = new TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                alarm3Text.setText(String.format("%02d:%02d", hourOfDay, minute));
                alarm3Text.setTag(minute + 60 * hourOfDay);
                // Same flow as alarm 1, for the third alarm.
                sendCommand(ByteUtil.buildAlarm3Command(true, hourOfDay, minute));
            }
        }, time1 / 60, time1 % 60, true);
        timePickerDialog.setTitle(getResources().getString(R.string.timer_alarm_3_title));
        timePickerDialog.show();
    }

    @Override
    protected void onPause() {
        // Adds nothing beyond the base class's pause handling.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses the last opened picker so that it does not outlive the activity's window.
        // Earlier dialogs replaced in the field are no longer referenced here.
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
    }
}
