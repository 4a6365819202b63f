/*
 * Checks the unit's two track screens. The USB screen (CarUActivity) and the TF-card screen
 * (UActivity) run the same body, playsTheUnitsTracks, with only the portal and storage differing.
 * The unit gets four titles with their lengths, TITLES and SECONDS index for index. UnitState
 * numbers tracks from 1 while the list's selection counts from 0, so track 3 is row 2. The last
 * two tests use launch and run the looper one task at a time, to see the list while it is still
 * filling.
 */
package unit;

import static testsupport.ConnectedUnit.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.ConnectedUnit.drag;
import static testsupport.UnitLink.idle;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.adapter.MusicListAdapter;
import app.protocol.ByteUtil;
import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.CarUActivity;
import com.wellarix.soundboxblecontrol_android.activity.UActivity;
import host.UnitState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.ConnectedUnit;
import testsupport.UnitLink;

/** The unit's USB (CarUActivity) and TF-card (UActivity) track screens against the unit stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrackScreensTest {

    private static final String[] TITLES = {"Alpha", "Bravo Long Title", "夜航", "Delta"};
    private static final int[] SECONDS = {200, 180, 240, 190};

    private final ConnectedUnit u = new ConnectedUnit();
    private UnitState state;

    @Before
    public void setUp() {
        state = u.start().unit.state();
    }

    @After
    public void tearDown() {
        u.tearDown();
    }

    /** The time texts beside the progress bar (the rows hold views with the same ids). */
    private static String text(Activity screen, int id) {
        return ((TextView) ((View) screen.findViewById(R.id.music_seekbar).getParent()).findViewById(id)).getText().toString();
    }

    private static MusicListAdapter tracks(Activity screen) {
        return (MusicListAdapter) ((ListView) screen.findViewById(R.id.list_view)).getAdapter();
    }

    private static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.list_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.music_name)).getText().toString());
        }
        return shown;
    }

    private static int icon(Activity screen) {
        // Compares play-mode icons by the resource the drawable was created from.
        return shadowOf(((ImageButton) screen.findViewById(R.id.play_mode)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Counts every command equal byte for byte, so the several steps of one press can be counted.
     */
    private int sent(byte[] command) {
        int n = 0;
        for (byte[] c : u.unit.commands()) {
            n += Arrays.equals(command, c) ? 1 : 0;
        }
        return n;
    }

    /** Press and hold, then lift the finger after ms. */
    private static void hold(Activity screen, int id, long ms) {
        View button = screen.findViewById(id);
        // The long click starts repeated seeking and only the later ACTION_UP ends it, so ms
        // decides how many steps go out.
        button.performLongClick();
        idle(ms);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(1000);
    }

    private void playsTheUnitsTracks(int portal, Class<? extends Activity> screenClass, int storage) {
        // Set before the portal tap, so the open screen shows all four rows with row 0 selected.
        u.unit.setTracks(storage, TITLES, SECONDS);
        Activity screen = u.open(portal, screenClass);
        assertEquals(Arrays.asList(TITLES), rows(screen));
        assertEquals(0, tracks(screen).getSelectedPosition());

        // a tapped track plays; the unit's progress, length and play state reach the screen
        ((ListView) screen.findViewById(R.id.list_view)).getChildAt(2).performClick();
        // Row 2 is track 3, 240 s long; after 3.5 s the unit has reported 3 s played, so the texts
        // read 00:03 and 04:00 and the bar's max is 240.
        idle(3500);
        assertEquals(3, state.getTrackIndex());
        assertTrue(state.isPlaying());
        assertEquals(2, tracks(screen).getSelectedPosition());
        assertEquals("00:03", text(screen, R.id.current_time));
        assertEquals("04:00", text(screen, R.id.music_time));
        SeekBar progress = screen.findViewById(R.id.music_seekbar);
        assertEquals(240, progress.getMax());
        assertEquals(3, progress.getProgress());
        assertTrue(screen.findViewById(R.id.playback).isSelected());

        click(screen, R.id.playback);
        assertFalse(state.isPlaying());
        // Next from 3 gives 4; two previous steps give 2, which is row 1.
        click(screen, R.id.play_rightend);
        assertEquals(4, state.getTrackIndex());
        click(screen, R.id.play_leftend);
        click(screen, R.id.play_leftend);
        assertEquals(2, state.getTrackIndex());
        assertEquals(1, tracks(screen).getSelectedPosition());
        // One press reaches play mode 1 with the single-repeat icon; in that mode next keeps track
        // 2.
        click(screen, R.id.play_mode);
        assertEquals(1, state.getPlayMode());
        assertEquals(R.mipmap.icon_music_one, icon(screen));
        click(screen, R.id.play_rightend);
        assertEquals(2, state.getTrackIndex());

        // seek on release, press-and-hold seek (one step at once, then every 250 ms until released)
        click(screen, R.id.playback);
        assertFalse(state.isPlaying());
        // Paused first, so the position moves only by seeks: a drag to 100 seeks to 100 s, shown
        // as 01:40.
        drag(progress, 100);
        assertEquals(100, state.getPosition());
        assertEquals("01:40", text(screen, R.id.current_time));
        // A 600 ms hold sends steps at 0, 250 and 500 ms, three of 5 s each, so 100 + 15 = 115; a
        // 100 ms hold sends one step back, giving 110.
        hold(screen, R.id.play_rightend, 600);
        assertEquals(3, sent(ByteUtil.seekForward()));
        assertEquals(115, state.getPosition());
        hold(screen, R.id.play_leftend, 100);
        assertEquals(1, sent(ByteUtil.seekBackward()));
        assertEquals(110, state.getPosition());

        // the unit's own play mode and volume
        u.unit.push(ByteUtil.frame(ByteUtil.CMD_MUSIC, 0x04, 2)); // play mode report
        u.unit.push(ByteUtil.frame(ByteUtil.CMD_EQ, 0x00, 0x00, 18)); // setting 0 (volume) report
        idle(100);
        assertEquals(R.mipmap.icon_music_random, icon(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.volume_panel).getVisibility());
        assertEquals(18, ((SeekBar) screen.findViewById(R.id.volume_seekbar)).getProgress());

        // Leaving the screen sends switchMode(0, 0) last and puts the unit in Bluetooth music
        // mode.
        u.close(screen);
        assertArrayEquals(ByteUtil.switchMode(0, 0), u.unit.lastCommand());
        assertEquals(ByteUtil.btMusicMode(), state.getMode());
    }

    @Test
    public void usbScreenPlaysTheUnitsTracks() {
        playsTheUnitsTracks(R.id.portal_usb, CarUActivity.class, ByteUtil.usbMode());
    }

    @Test
    public void tfCardScreenPlaysTheUnitsTracks() {
        playsTheUnitsTracks(R.id.portal_sdcard, UActivity.class, ByteUtil.tfCardMode());
    }

    @Test
    public void trackStepsClampAtTheListEndsAndPlayModesWrap() {
        u.unit.setTracks(ByteUtil.usbMode(), TITLES, SECONDS);
        Activity screen = u.open(R.id.portal_usb, CarUActivity.class);
        // Previous from the first track plays track 1 again; five nexts stop at track 4, row 3.
        click(screen, R.id.play_leftend);
        assertArrayEquals(ByteUtil.playMusic(1), u.unit.lastCommand());
        for (int i = 0; i < 5; i++) {
            click(screen, R.id.play_rightend);
        }
        assertArrayEquals(ByteUtil.playMusic(4), u.unit.lastCommand());
        assertEquals(3, tracks(screen).getSelectedPosition());

        // Each press takes the next mode, and 2 wraps to 0.
        int[] modes = {1, 2, 0};
        for (int mode : modes) {
            click(screen, R.id.play_mode);
            assertEquals(mode, state.getPlayMode());
        }
        // random steps stay within the list
        click(screen, R.id.play_mode);
        click(screen, R.id.play_mode);
        for (int i = 0; i < 20; i++) {
            click(screen, R.id.play_rightend);
            assertTrue(state.getTrackIndex() >= 1 && state.getTrackIndex() <= TITLES.length);
        }
    }

    @Test
    public void aTrackIsSelectedOnlyOnceTheWholeListHasArrived() {
        u.unit.setTracks(ByteUtil.tfCardMode(), TITLES, SECONDS);
        // the unit's answers, one at a time, from the moment the screen is up
        MusicListAdapter adapter = tracks(u.launch(R.id.portal_sdcard, UActivity.class));
        int partial = 0;
        // One task per round, at most 200, until a row is selected; at every partial count the
        // selection must still be -1.
        for (int i = 0; i < 200 && adapter.getSelectedPosition() < 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (adapter.getCount() > 0 && adapter.getCount() < TITLES.length) {
                partial++;
                assertEquals(-1, adapter.getSelectedPosition());
            }
        }
        // partial > 0 shows the list really arrived in pieces, so the check inside the loop was
        // reached.
        assertTrue(partial > 0);
        assertEquals(TITLES.length, adapter.getCount());
        assertEquals(0, adapter.getSelectedPosition());
    }

    @Test
    public void singleRepeatAndProgressNeedNoSelectedOrReportedTrack() {
        u.unit.setTracks(ByteUtil.tfCardMode(), TITLES, SECONDS);
        Activity tf = u.open(R.id.portal_sdcard, UActivity.class);
        // Leaves the unit in single repeat, mode 1, before the screen is reopened.
        click(tf, R.id.play_mode);
        u.close(tf);
        // back in single repeat, the first tracks are in and none is selected yet
        tf = u.launch(R.id.portal_sdcard, UActivity.class);
        MusicListAdapter adapter = tracks(tf);
        // Runs only until the first rows arrive, before any could be selected.
        for (int i = 0; i < 200 && adapter.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(-1, adapter.getSelectedPosition());
        // a progress refresh before the unit has named its track leaves the selection alone
        UnitLink.device().getAttributes().remove("key_music_index_temp");
        ((UActivity) tf).refreshPlaybackInfo();
        assertEquals(-1, adapter.getSelectedPosition());
        // next with nothing selected plays the first track
        click(tf, R.id.play_rightend);
        assertEquals(1, sent(ByteUtil.playMusic(1)));
        u.close(tf);

        u.unit.setTracks(ByteUtil.usbMode(), TITLES, SECONDS);
        CarUActivity usb = u.open(R.id.portal_usb, CarUActivity.class);
        // On the fully opened USB screen, row 0 stays selected when the refresh finds no reported
        // index.
        UnitLink.device().getAttributes().remove("key_music_index_temp");
        usb.refreshPlaybackInfo();
        assertEquals(0, tracks(usb).getSelectedPosition());
    }
}
