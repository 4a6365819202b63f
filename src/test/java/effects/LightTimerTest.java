/*
 * Drives the light screen, the scenario grid and the timer screen through their real views under
 * Robolectric, then checks what the unit recorded, either as state or as the raw commands it
 * received. setUp takes the MainActivity from EffectsTest.connect and the unit current after it,
 * and tearDown calls EffectsTest.release, so every test runs between that pair and leans on the
 * static helpers open, start, touch and idle. The light test reads back power, brightness, colour
 * and scenario. The timer tests check both directions: picked times and switches reaching the
 * unit, and frames the unit pushes being shown on the screen.
 */
package effects;

import static effects.EffectsTest.idle;
import static effects.EffectsTest.open;
import static effects.EffectsTest.start;
import static effects.EffectsTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.protocol.ByteUtil;
import com.google.android.material.tabs.TabLayout;
import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.MainActivity;
import com.wellarix.soundboxblecontrol_android.activity.TimerActivity;

import host.UnitStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Light control, scenario grid and timers, driven through their views against the unit stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the colour wheels' real pixels
// the screens' 200 ms gates read System.currentTimeMillis: instrumented, it follows the looper's clock
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.wellarix.soundboxblecontrol_android")
public class LightTimerTest {

    /**
     * The unit the app talks to; its state() and commands() are what every assertion about sent
     * values reads.
     */
    private UnitStandIn unit;
    private MainActivity main;

    @Before
    public void setUp() {
        main = EffectsTest.connect();
        // Fetched only after connect has returned, so current() gives the unit that connection
        // used.
        unit = UnitStandIn.current();
    }

    @After
    public void tearDown() {
        EffectsTest.release();
    }

    /** The values of the commands sent with that light sub-command, oldest first. */
    private List<Integer> sentLight(int sub) {
        List<Integer> out = new ArrayList<>();
        for (byte[] c : unit.commands()) {
            // Byte 2 holds the command and byte 3 the light sub-command; the command byte is
            // masked so a code above 127 still equals the int constant.
            if ((c[2] & 0xff) == ByteUtil.CMD_LIGHT && c[3] == sub) {
                // Byte 4 is the value, masked to 0..255, so a byte of 0xC8 is collected as 200
                // rather than -56.
                out.add(c[4] & 0xff);
            }
        }
        return out;
    }

    /**
     * A finger down at 0.3, moved to 0.6 (inside the 200 ms gate) and lifted there, as fractions of
     * the picker image's radius to the right of and below its centre; returns the pixel at the lift.
     */
    private int[] dragOnPicker(View picker) {
        View root = picker.findViewById(R.id.rl_root);
        ImageView img = picker.findViewById(R.id.img_color_rang);
        // The image's left and top are relative to its parent, while the touches go to rl_root, so
        // these coordinates hold when that parent shares the root's origin.
        float cx = img.getLeft() + img.getWidth() / 2f, cy = img.getTop() + img.getHeight() / 2f, r = img.getWidth() / 2f;
        // The down point is 0.3r right of and 0.3r below the centre, about 0.42r out, which keeps
        // it inside the wheel.
        touch(root, MotionEvent.ACTION_DOWN, cx + 0.3f * r, cy + 0.3f * r);
        // No looper time passes between the three events, so the move and the lift fall inside the
        // same gate window as the down.
        touch(root, MotionEvent.ACTION_MOVE, cx + 0.6f * r, cy);
        touch(root, MotionEvent.ACTION_UP, cx + 0.6f * r, cy);
        // Runs the work the lift posted, so the unit holds the sent colour before anything reads
        // it back.
        idle(0);
        Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
        // The bitmap can differ in size from the view, so x is scaled. The lift sits 1.6r from the
        // image's left edge: a 300 px view over a 600 px bitmap gives r = 150 and x = 240 * 600 /
        // 300 = 480. y is the middle row because the lift is on cy.
        int c = b.getPixel((int) ((0.6f * r + r) * b.getWidth() / img.getWidth()), b.getHeight() / 2);
        // Channels are returned in the same r, g, b order that getColor is compared in.
        return new int[]{Color.red(c), Color.green(c), Color.blue(c)};
    }

    @Test
    public void lightScreenSendsPowerBrightnessColoursAndScenario() throws Exception {
        Activity light = open(main, main.findViewById(R.id.portal_light));
        View power = light.findViewById(R.id.btn_power);
        // The light starts on, so the first click must turn it off and the second turn it back on.
        power.performClick();
        idle(0);
        assertFalse(unit.state().isLightOn());
        power.performClick();
        idle(0);
        assertTrue(unit.state().isLightOn());

        // brightness: the first step goes out, the next inside 200 ms is dropped, the release is sent
        SeekBar bar = light.findViewById(R.id.light_brightness_seekbar);
        // Every touch runs along the bar's vertical middle, so it hits the track.
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.2f, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.5f, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.8f, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.8f, y);
        idle(0);
        List<Integer> steps = sentLight(ByteUtil.LIGHT_BRIGHTNESS);
        assertEquals(2, steps.size());
        // The two sent values must differ, since they were taken at different points of the drag.
        assertNotEquals(steps.get(0), steps.get(1));
        // The unit ends at the bar's final progress, so the last command sent was the release, not
        // a dropped middle step.
        assertEquals(bar.getProgress(), unit.state().getBrightness());

        // colour picker: the colour under the finger on release, in r, g, b order
        idle(250);
        int[] picked = dragOnPicker(light.findViewById(R.id.color_picker));
        // Green and blue must differ, so a swapped channel order could not pass the next check.
        assertNotEquals(picked[1], picked[2]);
        assertArrayEquals(picked, unit.state().getColor());
        // Only the down and the lift reach the unit; the move, still inside the gate, is not sent.
        assertEquals(2, sentLight(ByteUtil.LIGHT_COLOR).size());
        light.findViewById(R.id.btn_purple).performClick();
        idle(0);
        // The purple preset sends a fixed colour, whatever the wheel last picked.
        assertArrayEquals(new int[]{0xab, 0x00, 0xff}, unit.state().getColor());

        // the white tab shows the white picker and presets, hides the colours and the scenario button
        TabLayout tabs = light.findViewById(R.id.color_type_select);
        // Tab index 1 is the white tab.
        tabs.getTabAt(1).view.performClick();
        assertEquals(View.VISIBLE, light.findViewById(R.id.sel_panel_white).getVisibility());
        assertEquals(View.INVISIBLE, light.findViewById(R.id.sel_panel_colors).getVisibility());
        assertEquals(View.INVISIBLE, light.findViewById(R.id.color_picker).getVisibility());
        assertEquals(View.INVISIBLE, light.findViewById(R.id.light_btn_scenario).getVisibility());
        // The same gate reset, now for the white wheel.
        idle(250);
        picked = dragOnPicker(light.findViewById(R.id.color_picker_white));
        assertArrayEquals(picked, unit.state().getColor());
        light.findViewById(R.id.btn_white_2).performClick();
        idle(0);
        // The white preset also sends a fixed triple.
        assertArrayEquals(new int[]{254, 217, 72}, unit.state().getColor());

        // Back on the colour tab, the scenario button is visible again before the grid is opened
        // from it.
        tabs.getTabAt(0).view.performClick();
        assertEquals(View.VISIBLE, light.findViewById(R.id.sel_panel_colors).getVisibility());
        Activity scenarios = open(light, light.findViewById(R.id.light_btn_scenario));
        GridView grid = scenarios.findViewById(R.id.grid_view);
        // Grid positions are zero-based and map straight to scenario numbers, so position 5 must
        // arrive as scenario 5.
        grid.performItemClick(grid.getChildAt(5), 5, grid.getItemIdAtPosition(5));
        idle(0);
        assertEquals(5, unit.state().getScenario());
    }

    private static TimePickerDialog picker(Activity a, int label) {
        a.findViewById(label).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no showing dialog follows the click; the test of the off switch relies
        // on this null.
        return d != null && d.isShowing() ? (TimePickerDialog) d : null;
    }

    /** Opens the label's time picker, sets the time and confirms it. */
    private static void pick(Activity a, int label, int hour, int minute) {
        // Requires the label's switch to be on: with it off, picker returns null and updateTime
        // throws.
        TimePickerDialog d = picker(a, label);
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the send the confirm posted, so the unit's state is current when the caller
        // asserts.
        idle(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void timersSendClockSwitchesTimesAndFollowTheUnit() throws Exception {
        // Taken before the screen starts, so the clock it sends can only be equal to this moment
        // or a little later.
        Calendar before = Calendar.getInstance();
        Activity timer = start(TimerActivity.class, null);
        idle(0);
        int[] clock = unit.state().getClock();
        // The year goes out as years since 1970, and the month as 1 to 12 rather than Calendar's
        // zero-based month.
        assertEquals(before.get(Calendar.YEAR) - 1970, clock[0]);
        assertEquals(before.get(Calendar.MONTH) + 1, clock[1]);
        assertEquals(before.get(Calendar.DATE), clock[2]);
        // Compared as minutes of the day with a delta of 1, so a minute rolling over between here
        // and the send still passes: 10:59 then 11:00 is 659 against 660.
        assertEquals(before.get(Calendar.HOUR_OF_DAY) * 60 + before.get(Calendar.MINUTE), clock[3] * 60 + clock[4], 1);

        // the timers the unit reported on connect (its defaults: all off, light 18:00-23:00, alarm 2 07:30)
        assertEquals(Arrays.asList("18:00", "23:00", "07:30"), Arrays.asList(text(timer, R.id.text_timer_light_on),
                text(timer, R.id.text_timer_light_off), text(timer, R.id.text_timer_alarm2)));

        // The switch goes on first, because no picker opens while it is off.
        timer.findViewById(R.id.switch_timer_light).performClick();
        pick(timer, R.id.text_timer_light_on, 18, 30);
        pick(timer, R.id.text_timer_light_off, 23, 15);
        // Layout: enabled flag, on hour, on minute, off hour, off minute.
        assertArrayEquals(new int[]{1, 18, 30, 23, 15}, unit.state().getLightTimer());
        assertEquals("18:30", text(timer, R.id.text_timer_light_on));
        timer.findViewById(R.id.switch_timer_music).performClick();
        pick(timer, R.id.text_timer_music_on, 7, 5);
        pick(timer, R.id.text_timer_music_off, 8, 45);
        assertArrayEquals(new int[]{1, 7, 5, 8, 45}, unit.state().getMusicTimer());
        // Each row holds the switch id, the label id, the hour and the minute.
        int[][] alarms = {{R.id.switch_timer_alarm1, R.id.text_timer_alarm1, 6, 0},
                {R.id.switch_timer_alarm2, R.id.text_timer_alarm2, 6, 40}, {R.id.switch_timer_alarm3, R.id.text_timer_alarm3, 21, 5}};
        for (int n = 1; n <= 3; n++) {
            int[] a = alarms[n - 1];
            timer.findViewById(a[0]).performClick();
            pick(timer, a[1], a[2], a[3]);
            // Alarm state is the enabled flag, hour and minute; getAlarm takes the 1-based number
            // n.
            assertArrayEquals(new int[]{1, a[2], a[3]}, unit.state().getAlarm(n));
        }
        // Pops the last screen from EffectsTest.SCREENS and takes it through pause, stop and
        // destroy, so the next start builds a new TimerActivity.
        EffectsTest.SCREENS.remove(EffectsTest.SCREENS.size() - 1).pause().stop().destroy(); // back

        // a fresh screen shows them all (its switches' echo repeats them), then the unit reports changes
        Activity again = start(TimerActivity.class, null);
        idle(0);
        int[] switches = {R.id.switch_timer_light, R.id.switch_timer_music, R.id.switch_timer_alarm1,
                R.id.switch_timer_alarm2, R.id.switch_timer_alarm3};
        for (int id : switches) {
            assertTrue(((Switch) again.findViewById(id)).isChecked());
        }
        assertEquals(Arrays.asList("18:30", "23:15", "07:05", "08:45", "06:00", "06:40", "21:05"),
                Arrays.asList(text(again, R.id.text_timer_light_on), text(again, R.id.text_timer_light_off),
                        text(again, R.id.text_timer_music_on), text(again, R.id.text_timer_music_off),
                        text(again, R.id.text_timer_alarm1), text(again, R.id.text_timer_alarm2),
                        text(again, R.id.text_timer_alarm3)));
        // Unchanged after the new screen's sends, so the re-sent values matched what was picked.
        assertArrayEquals(new int[]{1, 18, 30, 23, 15}, unit.state().getLightTimer());
        // Light timer, disabled, from 19:00 to 23:59.
        unit.push(ByteUtil.frame(ByteUtil.CMD_TIMER, ByteUtil.TIMER_LIGHT, 0, 19, 0, 23, 59));
        // Alarm 2, disabled, at 05:15.
        unit.push(ByteUtil.frame(ByteUtil.CMD_TIMER, ByteUtil.TIMER_ALARM2, 0, 5, 15));
        // Gives both pushed frames time to arrive and be applied to the screen.
        idle(500);
        assertFalse(((Switch) again.findViewById(R.id.switch_timer_light)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.switch_timer_alarm2)).isChecked());
        assertEquals(Arrays.asList("19:00", "23:59", "05:15"), Arrays.asList(text(again, R.id.text_timer_light_on),
                text(again, R.id.text_timer_light_off), text(again, R.id.text_timer_alarm2)));
        // The unit still holds its own pushed values once the screen has applied them.
        assertArrayEquals(new int[]{0, 19, 0, 23, 59}, unit.state().getLightTimer());
        assertArrayEquals(new int[]{0, 5, 15}, unit.state().getAlarm(2));
    }

    /**
     * Minutes-of-day tags: a switch re-sends its times split from the tags (00:59 and 23:00 at the
     * ends of the hour), a picker opens at its tag's time, and none opens while the switch is off.
     */
    @Test
    public void timerTagsHoldMinutesOfTheDay() {
        Activity timer = start(TimerActivity.class, null);
        // A new screen starts with the light switch off, so tapping the time opens no picker.
        assertNull(picker(timer, R.id.text_timer_light_on));
        timer.findViewById(R.id.switch_timer_light).performClick();
        pick(timer, R.id.text_timer_light_on, 0, 59);
        pick(timer, R.id.text_timer_light_off, 23, 0);
        // Tags hold minutes since midnight: 0:59 is 59.
        assertEquals(59, timer.findViewById(R.id.text_timer_light_on).getTag());
        // 23:00 is 23 * 60 = 1380.
        assertEquals(23 * 60, timer.findViewById(R.id.text_timer_light_off).getTag());
        TimePickerDialog d = picker(timer, R.id.text_timer_light_off);
        // The picker opens at the tag's time: 1380 splits into hour 23 and minute 0.
        assertEquals(23, shadowOf(d).getHourOfDay());
        assertEquals(0, shadowOf(d).getMinute());
        // Dismissed without confirming, so nothing is sent from this picker.
        d.dismiss();
        timer.findViewById(R.id.switch_timer_light).performClick();
        idle(0);
        // Turning the switch off re-sends the times split from the tags, 59 as 0:59 and 1380 as
        // 23:00, with the flag at 0.
        assertArrayEquals(new int[]{0, 0, 59, 23, 0}, unit.state().getLightTimer());
    }
}
