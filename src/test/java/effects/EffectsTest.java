package effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.device.BluetoothFacade;
import app.protocol.ByteUtil;
import codec.HexUtil;
import com.google.android.material.tabs.TabLayout;
import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.BaseStackActivity;
import com.wellarix.soundboxblecontrol_android.activity.MainActivity;
import com.wellarix.soundboxblecontrol_android.activity.SoundEffectDSPActivity;
import com.wellarix.soundboxblecontrol_android.activity.fragments.MicEffectFragment;
import com.wellarix.soundboxblecontrol_android.activity.fragments.VoiceEffectFragment;
import com.wellarix.soundboxblecontrol_android.activity.views.CarKnobsControlView;

import host.UnitStandIn;
import player.PlaybackController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** EQ voice and mic pages and the DSP screen, driven through their views against the unit stand-in. */
@RunWith(RobolectricTestRunner.class)
// the screens' 200 ms gates read System.currentTimeMillis: instrumented, it follows the looper's clock
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.wellarix.soundboxblecontrol_android")
public class EffectsTest {

    /** Every screen started, destroyed after the test: EventBus outlives a test and would keep them. */
    static final List<ActivityController<? extends Activity>> SCREENS = new ArrayList<>();
    private UnitStandIn unit;
    /**
     * The home screen every test opens its first page from.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        main = connect();
        unit = UnitStandIn.current();
    }

    @After
    public void tearDown() {
        release();
    }

    /** The home screen, with the unit selected as the device list's tap selects it. */
    static MainActivity connect() {
        // MainActivity scans on start, which needs these permissions granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.scanPermissions);
        UnitStandIn.install();
        MainActivity main = (MainActivity) start(MainActivity.class, null);
        BluetoothFacade.getInstance().selectDevice(UnitStandIn.current().getAddress());
        // 2500 ms covers the connection plus the unit's answers to the app's first queries.
        idle(2500); // connected, and the unit has answered the app's first queries
        assertTrue(UnitStandIn.current().isConnected());
        return main;
    }

    static void release() {
        // Newest screen first, so each screen goes down before the one that opened it; screens
        // already destroyed, such as finished ones, are skipped.
        for (int i = SCREENS.size() - 1; i >= 0; i--) {
            if (!SCREENS.get(i).get().isDestroyed()) {
                SCREENS.get(i).pause().stop().destroy();
            }
        }
        SCREENS.clear();
        // Both are singletons that outlive the test, so they are cleared here for the next one.
        BluetoothFacade.getInstance().clear();
        PlaybackController.getInstance().release();
    }

    static void idle(long ms) {
        // Advances the main looper's clock and runs every task that falls due; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Clicks the view and starts the screen it asks for, as Android would. */
    static Activity open(Activity from, View button) throws Exception {
        button.performClick();
        // getNextStartedActivity returns null if the click started no screen, and the next line
        // then throws NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = start(screen, next);
        // 300 ms for the new screen to settle before the test reads it.
        idle(300);
        return a;
    }

    static Activity start(Class<? extends Activity> screen, Intent intent) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent);
        SCREENS.add(c);
        return c.setup().get();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Recycled once dispatched; the event is not used again.
        e.recycle();
    }

    /** A finger on the knob's rim at the given angle (degrees clockwise from straight up). */
    static void knob(View knob, int action, double degrees) {
        // The finger sits at a third of the width from the centre. For a 300 px square knob, r is
        // 100: 0 degrees touches (150, 50) and 90 degrees touches (250, 150).
        double r = knob.getWidth() / 3.0, a = Math.toRadians(degrees);
        touch(knob, action, (float) (knob.getWidth() / 2.0 + r * Math.sin(a)), (float) (knob.getHeight() / 2.0 - r * Math.cos(a)));
    }

    /** Drags a vertical slider from the centre to the given progress and lets go. */
    static void slide(SeekBar bar, int progress) {
        // The bar is vertical, so its track runs along the height, with the horizontal paddings
        // taken off its ends.
        int length = bar.getHeight() - bar.getPaddingLeft() - bar.getPaddingRight();
        // Progress is counted up from the bottom. Height 500, paddings 20 and max 24 give a length
        // of 460, so progress 12 lands at y = 480 - 230 = 250.
        float y = bar.getHeight() - bar.getPaddingLeft() - progress * (float) length / bar.getMax();
        // Pressing at the centre first means the move always travels, even for progress near the
        // middle.
        touch(bar, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, 1, y);
        touch(bar, MotionEvent.ACTION_UP, 1, y);
        idle(0);
    }

    private static List<String> hex(List<byte[]> frames) {
        List<String> out = new ArrayList<>();
        for (byte[] f : frames) {
            out.add(HexUtil.toHex(f));
        }
        return out;
    }

    private static View page(Activity eq, Class<? extends Fragment> type) {
        // Returns the first attached fragment of the type; the voice and mic pages are both
        // attached, as the tests read both together.
        for (Fragment f : ((BaseStackActivity) eq).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    public void voicePageSendsKnobsSlidersTabsAndFollowsTheUnit() throws Exception {
        Activity eq = open(main, main.findViewById(R.id.portal_eq));
        View page = page(eq, VoiceEffectFragment.class);
        CarKnobsControlView bass = page.findViewById(R.id.control_1);
        // The log is cleared so only this knob's frames are compared.
        unit.clearLog();
        knob(bass, MotionEvent.ACTION_DOWN, 0);
        knob(bass, MotionEvent.ACTION_MOVE, 40);   // 2: sent
        knob(bass, MotionEvent.ACTION_MOVE, 80);   // 4: inside the 200 ms gate, dropped
        idle(250);
        knob(bass, MotionEvent.ACTION_MOVE, 100);  // 5: sent
        knob(bass, MotionEvent.ACTION_UP, 100);    // release: 5 again, ungated
        idle(0);
        // Three frames: value 2, then 5, then 5 again on release.
        assertEquals(hex(Arrays.asList(ByteUtil.buildKnobCommand(1, 2), ByteUtil.buildKnobCommand(1, 5),
                ByteUtil.buildKnobCommand(1, 5))), hex(unit.commands()));

        // the eight sliders go out together when one is let go; reset centres them all
        slide((SeekBar) page.findViewById(R.id.seekbar_3), 20);
        // Progress 20 on slider 3 gives 20 - 12 = 8. All eight bands go out at once, the others at
        // 0.
        assertArrayEquals(new int[]{0, 0, 0, 8, 0, 0, 0, 0}, unit.state().getEqBands());
        assertEquals("8", ((TextView) page.findViewById(R.id.seekbar_value_3)).getText().toString());
        slide((SeekBar) page.findViewById(R.id.seekbar_6), 2);
        page.findViewById(R.id.btn_reset).performClick();
        idle(0);
        assertArrayEquals(new int[8], unit.state().getEqBands());
        assertEquals("0", ((TextView) page.findViewById(R.id.seekbar_value_6)).getText().toString());

        TabLayout tabs = page.findViewById(R.id.tablayout);
        tabs.getTabAt(2).view.performClick();
        idle(0);
        // Tab 2 sends setting 3 with value 2.
        assertEquals(2, unit.state().getSetting(3));

        // the unit's whole-EQ frame: volume, bass, treble, left/right, front/rear, effect, loud, mute
        idle(250);
        // The frame arrives 250 ms after the last send.
        unit.push(ByteUtil.frame(ByteUtil.CMD_EQ, 0x01, 20, -3, 4, 2, -5, 4, 0, 0));
        idle(50);
        int[] knobs = {R.id.control_0, R.id.control_1, R.id.control_2, R.id.control_3, R.id.control_4};
        for (int i = 0; i < 5; i++) {
            // The array is reused in place: each knob id is replaced by that knob's value.
            knobs[i] = ((CarKnobsControlView) page.findViewById(knobs[i])).getValue();
        }
        assertArrayEquals(new int[]{20, -3, 4, -5, 2}, knobs); // knob 3 front/rear, knob 4 left/right
        // The effect byte, 4, selects tab 4.
        assertEquals(4, tabs.getSelectedTabPosition());
    }

    @Test
    public void micPageSendsToggleKnobsSlidersResetAndOpensDsp() throws Exception {
        Activity eq = open(main, main.findViewById(R.id.portal_eq));
        View page = page(eq, MicEffectFragment.class);
        page.findViewById(R.id.tablayout_btn_0).performClick();
        idle(0);
        assertTrue(unit.state().isMicOn());

        int[] ids = {R.id.control_0, R.id.control_1, R.id.control_2};
        // Mic knob i is stored in the unit's mic-knob slot index[i]: control_0 in slot 0,
        // control_1 in slot 2, control_2 in slot 3.
        int[] index = {0, 2, 3};
        for (int i = 0; i < 3; i++) {
            CarKnobsControlView k = page.findViewById(ids[i]);
            knob(k, MotionEvent.ACTION_DOWN, 0);
            knob(k, MotionEvent.ACTION_MOVE, 60);
            knob(k, MotionEvent.ACTION_UP, 60);
            idle(0);
            // A 60 degree turn from the top takes each knob above 8.
            assertTrue(k.getValue() > 8);
            assertEquals(k.getValue(), unit.state().getMicKnob(index[i]));
        }

        // Mic slider 2 is band 1 and slider 6 is band 3: progress 5 gives 5 - 12 = -7, progress 16
        // gives 4.
        slide((SeekBar) page.findViewById(R.id.seekbar_2), 5);
        slide((SeekBar) page.findViewById(R.id.seekbar_6), 16);
        assertArrayEquals(new int[]{0, -7, 0, 4}, unit.state().getMicBands());
        // Lets the 200 ms gate left by the last slide pass, so the reset is sent.
        idle(250);
        page.findViewById(R.id.btn_reset).performClick();
        idle(0);
        assertArrayEquals(new int[4], unit.state().getMicBands());

        Activity dsp = open(eq, page.findViewById(R.id.tablayout_btn_1));
        assertTrue(dsp instanceof SoundEffectDSPActivity);
    }

    @Test
    public void dspSwitchesTabsAndSlidersSend() throws Exception {
        Activity eq = open(main, main.findViewById(R.id.portal_eq));
        Activity dsp = open(eq, page(eq, MicEffectFragment.class).findViewById(R.id.tablayout_btn_1));
        int[] switches = {R.id.dsp_magic_switch, R.id.dsp_mix_switch, R.id.verb_switch};
        // Each switch turns its DSP slot (0, 1, 2) from 0 to 1.
        for (int i = 0; i < 3; i++) {
            dsp.findViewById(switches[i]).performClick();
            idle(0);
            assertEquals(1, unit.state().getDsp(i));
        }
        ((TabLayout) dsp.findViewById(R.id.dsp_magic_tablayout)).getTabAt(3).view.performClick();
        idle(0);
        // Magic tab 3 sets the DSP_MAGIC_TYPE slot to 3.
        assertEquals(3, unit.state().getDsp(ByteUtil.DSP_MAGIC_TYPE));

        int[] bars = {R.id.dsp_magic_value_seekbar, R.id.dsp_mix_value_seekbar, R.id.dsp_mix_inteval_seekbar};
        int[] texts = {R.id.dsp_magic_value_text, R.id.dsp_mix_value_text, R.id.dsp_mix_interval_value_text};
        for (int i = 0; i < 3; i++) {
            SeekBar bar = dsp.findViewById(bars[i]);
            TextView text = dsp.findViewById(texts[i]);
            int count = unit.commands().size();
            // A drag to 80% of the width updates the text at once, but the value is sent only on
            // release.
            touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
            touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.8f, bar.getHeight() / 2f);
            idle(0);
            assertTrue(bar.getProgress() > 0);
            assertEquals(String.valueOf(bar.getProgress()), text.getText().toString()); // live
            assertEquals(count, unit.commands().size());                                  // not yet sent
            touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.8f, bar.getHeight() / 2f);
            idle(0);
            // The three sliders write consecutive slots starting at DSP_MAGIC_VALUE.
            assertEquals(bar.getProgress(), unit.state().getDsp(ByteUtil.DSP_MAGIC_VALUE + i));
        }
    }

    /** Slider rule on both pages: progress p sends and shows p - 12 (0..24 gives -12..12). */
    @Test
    public void slidersSendProgressLessTwelve() throws Exception {
        Activity eq = open(main, main.findViewById(R.id.portal_eq));
        for (View page : new View[]{page(eq, VoiceEffectFragment.class), page(eq, MicEffectFragment.class)}) {
            // On both pages, progress 0 on slider 0 reads -12 and progress 24 on slider 6 sends
            // 12; on the voice page slider 6 is band 6, on the mic page band 3.
            slide((SeekBar) page.findViewById(R.id.seekbar_0), 0);
            slide((SeekBar) page.findViewById(R.id.seekbar_6), 24);
            assertEquals("-12", ((TextView) page.findViewById(R.id.seekbar_value_0)).getText().toString());
        }
        assertArrayEquals(new int[]{-12, 0, 0, 0, 0, 0, 12, 0}, unit.state().getEqBands());
        assertArrayEquals(new int[]{-12, 0, 0, 12}, unit.state().getMicBands());
    }

    /** Knob ranges: turned past an end a knob stops at it (volume 0..the unit's max, EQ -7..7, mic 0..16, 0..24). */
    @Test
    public void knobsStopAtTheirRangeEnds() throws Exception {
        Activity eq = open(main, main.findViewById(R.id.portal_eq));
        View voice = page(eq, VoiceEffectFragment.class);
        View mic = page(eq, MicEffectFragment.class);
        // Each case: page, knob id, direction (1 clockwise, -1 counter-clockwise), and the value
        // it must stop at.
        Object[][] cases = {{voice, R.id.control_0, 1, 30}, {voice, R.id.control_2, -1, -7},
                {mic, R.id.control_0, 1, 16}, {mic, R.id.control_1, 1, 24}, {mic, R.id.control_2, -1, 0}};
        for (Object[] c : cases) {
            CarKnobsControlView k = ((View) c[0]).findViewById((Integer) c[1]);
            int way = (Integer) c[2];
            knob(k, MotionEvent.ACTION_DOWN, 0);
            // Eight 45 degree steps make a full turn, then the finger lifts at 360 degrees.
            for (int step = 1; step <= 8; step++) {
                knob(k, MotionEvent.ACTION_MOVE, way * 45 * step);
            }
            knob(k, MotionEvent.ACTION_UP, way * 360);
            // 250 ms per knob, so each knob's release is past the previous knob's 200 ms gate.
            idle(250);
            assertEquals(Arrays.toString(c), c[3], k.getValue());
        }
        assertEquals(30, unit.state().getVolume());
        assertEquals(-7, unit.state().getSetting(2));
        assertEquals(24, unit.state().getMicKnob(2));
    }
}
