/*
 * Taps the home screen's portals and works the radio (FMActivity) and AUX (InterfaceActivity)
 * screens, checking each action in UnitState, the unit's record of what the app sent. It also
 * pushes frames from the unit to see the screens follow it. Each test starts from
 * ConnectedUnit.start, so the unit is linked and the first queries are done. The radio numbers
 * agree across tests: UnitState holds hundredths of a MHz (9750 is 97.5 MHz), and the seek bar
 * counts tenths above 87.5, so progress 0 to 205 spans 87.5 to 108.0 MHz.
 */
package unit;

import static testsupport.ConnectedUnit.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.ConnectedUnit.drag;
import static testsupport.UnitLink.idle;
import static testsupport.ConnectedUnit.toast;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.adapter.FmListAdapter;
import app.protocol.ByteUtil;
import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.CarUActivity;
import com.wellarix.soundboxblecontrol_android.activity.FMActivity;
import com.wellarix.soundboxblecontrol_android.activity.InterfaceActivity;
import com.wellarix.soundboxblecontrol_android.activity.UActivity;
import host.MediaLibraryStandIn;
import host.UnitState;
import model.MusicItem;
import player.MusicPlayerManager;
import player.PlaybackController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import testsupport.ConnectedUnit;
import testsupport.UnitLink;

/** Portals, the radio screen and the AUX screen against the unit stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RadioAuxTest {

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

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only cells the grid has laid out as children are read; the values carry no unit, so they
     * read like 88.1.
     */
    private static List<String> grid(FMActivity fm) {
        GridView grid = fm.findViewById(R.id.fm_grid);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            shown.add(((TextView) grid.getChildAt(i).findViewById(R.id.fm_value)).getText().toString());
        }
        return shown;
    }

    @Test
    public void portalsPausePhoneMusicSetModeAndRouteAndOpenTheirScreens() {
        // A phone music library is loaded so each portal tap can be checked for pausing it.
        MediaLibraryStandIn.install(u.app);
        MusicPlayerManager.getInstance().loadMusic(u.app);
        int[] portals = {R.id.portal_radio, R.id.portal_usb, R.id.portal_sdcard, R.id.portal_aux};
        Class<?>[] screens = {FMActivity.class, CarUActivity.class, UActivity.class, InterfaceActivity.class};
        // Index i of the four arrays belongs together: the portal, the screen it must open, and
        // the mode and route the unit must then hold.
        int[] modes = {ByteUtil.radioMode(), ByteUtil.usbMode(), ByteUtil.tfCardMode(), ByteUtil.auxMode()};
        int[] routes = {ByteUtil.radioRoute(), ByteUtil.mediaRoute(), ByteUtil.mediaRoute(), ByteUtil.auxRoute()};
        for (int i = 0; i < portals.length; i++) {
            // Restarted each round, since the previous portal's tap paused it.
            PlaybackController.getInstance().play();
            assertTrue(MusicPlayerManager.getInstance().isPlaying());
            Activity screen = u.open(portals[i], screens[i].asSubclass(Activity.class));
            assertFalse(screens[i].getSimpleName(), MusicPlayerManager.getInstance().isPlaying());
            assertEquals(modes[i], state.getMode());
            assertEquals(routes[i], state.getRoute());
            u.close(screen);
        }

        // no U disk / TF card: the "offline" toast instead of the screen, the cached tracks gone
        u.unit.setUDiskPresent(false);
        u.unit.setTfCardPresent(false);
        // Lets the unit's removal reports reach the app before the portals are tapped.
        idle(100);
        int mode = state.getMode();
        // A dummy track at key 9 goes into the device's cached track map before each refused tap,
        // and the assertions expect the app to have emptied that map.
        HashMap<Integer, MusicItem> cached = (HashMap<Integer, MusicItem>) UnitLink.device().getAttribute("key_musics_temp");
        cached.put(9, new MusicItem());
        // open gives null because the tap started no screen; a toast appears instead and the
        // unit's mode stays as it was.
        assertNull(u.open(R.id.portal_usb, CarUActivity.class));
        assertEquals("USB is not inserted", toast());
        assertTrue(cached.isEmpty());
        cached.put(9, new MusicItem());
        assertNull(u.open(R.id.portal_sdcard, UActivity.class));
        assertEquals("TF card is not inserted", toast());
        assertTrue(cached.isEmpty());
        assertEquals(mode, state.getMode());
    }

    @Test
    public void radioTunesScansPicksStationsFollowsTheUnitAndRefusesRecordWithoutItsBit() {
        FMActivity fm = u.open(R.id.portal_radio, FMActivity.class);
        SeekBar bar = fm.findViewById(R.id.fm_seekbar);
        // Progress 100 is 100 tenths above 87.5, so 97.5 MHz, sent as 9750; x_right and x_left
        // step 0.1 MHz, 10 in UnitState, so two steps down from 9760 reach 9740.
        drag(bar, 100);
        assertEquals("97.5 MHz", text(fm, R.id.fm_frequency_text));
        assertEquals(9750, state.getFrequency());
        click(fm, R.id.x_right);
        assertEquals("97.6 MHz", text(fm, R.id.fm_frequency_text));
        assertEquals(9760, state.getFrequency());
        click(fm, R.id.x_left);
        click(fm, R.id.x_left);
        assertEquals(9740, state.getFrequency());

        // scan: started, stations found fill the grid, stopped by the unit at the band's end
        click(fm, R.id.fm_btn_scan);
        assertTrue(state.isRadioScanning());
        assertTrue(fm.findViewById(R.id.fm_btn_scan).isSelected());
        // After 400 ms only the first two stations are in the grid; by 2400 ms all six are, and
        // the unit has ended the scan itself.
        idle(400);
        assertEquals(List.of("88.1", "91.5"), grid(fm));
        idle(2000);
        assertFalse(state.isRadioScanning());
        assertFalse(fm.findViewById(R.id.fm_btn_scan).isSelected());
        assertEquals(List.of("88.1", "91.5", "94.8", "97.5", "100.7", "104.5"), grid(fm));
        // the user stops a scan
        click(fm, R.id.fm_btn_scan);
        assertTrue(state.isRadioScanning());
        click(fm, R.id.fm_btn_scan);
        assertFalse(state.isRadioScanning());
        idle(500);

        // a station picked, then the next/previous station: the unit gets the channel
        GridView grid = fm.findViewById(R.id.fm_grid);
        // Cell 2 is the third station, 94.8 MHz, and the unit numbers channels from 1, so it gets
        // channel 3.
        grid.getChildAt(2).findViewById(R.id.fm_value).performClick();
        idle(100);
        assertEquals(3, state.getChannel());
        assertEquals("94.8 MHz", text(fm, R.id.fm_frequency_text));
        // Next gives channel 4, the fourth station, 97.5 MHz or 9750; two steps back from 4 give
        // channel 2, which is grid position 1.
        click(fm, R.id.play_rightend);
        assertEquals(4, state.getChannel());
        assertEquals(9750, state.getFrequency());
        click(fm, R.id.play_leftend);
        click(fm, R.id.play_leftend);
        assertEquals(2, state.getChannel());
        FmListAdapter stations = (FmListAdapter) grid.getAdapter();
        assertEquals(1, stations.getSelectedPosition());

        // the unit's own channel and frequency move the selection and the bar
        u.unit.push(ByteUtil.frame(ByteUtil.CMD_RADIO, 0x01, 5));
        u.unit.push(ByteUtil.frame(ByteUtil.CMD_RADIO, 0x02, 10070 & 0xff, 10070 >> 8));
        idle(100);
        assertEquals(4, stations.getSelectedPosition());
        assertEquals("100.7 MHz", text(fm, R.id.fm_frequency_text));
        assertEquals(1007 - 875, bar.getProgress());

        // record: with the unit's bit it records, without it a toast and no command
        click(fm, R.id.record_btn);
        assertTrue(state.isRecording());
        // Once the unit reports bits 32, the press only shows a toast: the command count is
        // unchanged and the unit keeps recording from the earlier press.
        u.unit.setFunctionBits(32, false);
        idle(100);
        int sent = u.unit.commands().size();
        click(fm, R.id.record_btn);
        assertEquals("This function is not supported", toast());
        assertEquals(sent, u.unit.commands().size());
        assertTrue(state.isRecording());

        // volume panel and its bar
        View panel = fm.findViewById(R.id.volume_panel);
        // The panel starts INVISIBLE, not GONE, until the volume button shows it.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        click(fm, R.id.volume_btn);
        assertEquals(View.VISIBLE, panel.getVisibility());
        drag((SeekBar) fm.findViewById(R.id.volume_seekbar), 20);
        assertEquals(20, state.getVolume());
    }

    @Test
    public void auxTogglesPlayAndRecordShowsTheUnitsTimeAndVolume() {
        InterfaceActivity aux = u.open(R.id.portal_aux, InterfaceActivity.class);
        // Each press flips both the unit's AUX play state and the button's selected look.
        click(aux, R.id.aux_play);
        assertTrue(state.isAuxPlaying());
        assertTrue(aux.findViewById(R.id.aux_play).isSelected());
        click(aux, R.id.aux_play);
        assertFalse(state.isAuxPlaying());
        assertFalse(aux.findViewById(R.id.aux_play).isSelected());

        click(aux, R.id.record_btn);
        assertTrue(state.isRecording());
        // Two seconds of looper clock after the start the label reads Recording(00:02); stopping
        // restores Record.
        idle(2000);
        assertEquals("Recording(00:02)", text(aux, R.id.record_play_text));
        click(aux, R.id.record_btn);
        assertFalse(state.isRecording());
        assertEquals("Record", text(aux, R.id.record_play_text));

        View panel = aux.findViewById(R.id.volume_panel);
        click(aux, R.id.volume_btn);
        assertEquals(View.VISIBLE, panel.getVisibility());
        SeekBar volume = aux.findViewById(R.id.volume_seekbar);
        // The AUX bar runs 0 to 30, and 25 reaches the unit unchanged.
        assertEquals(30, volume.getMax());
        drag(volume, 25);
        assertEquals(25, state.getVolume());

        // the record bit both shows the button and lets it record; without it: hidden and refused
        u.unit.setFunctionBits(64, false);
        idle(100);
        click(aux, R.id.record_btn);
        assertTrue(state.isRecording());
        click(aux, R.id.record_btn);
        // After bits 0x40000 the screen is reopened, and its record button is INVISIBLE;
        // performClick still calls its listener, which only shows the toast.
        u.unit.setFunctionBits(0x40000, false);
        u.close(aux);
        aux = u.open(R.id.portal_aux, InterfaceActivity.class);
        assertEquals(View.INVISIBLE, aux.findViewById(R.id.record_btn).getVisibility());
        click(aux, R.id.record_btn);
        assertEquals("This function is not supported", toast());
        assertFalse(state.isRecording());
    }

    @Test
    public void frequencyAndStationStepsStayInTheirRanges() {
        FMActivity fm = u.open(R.id.portal_radio, FMActivity.class);
        SeekBar bar = fm.findViewById(R.id.fm_seekbar);
        // Progress 0 is 87.5 MHz; a step down stays there and sends 8750 again, and progress 205
        // plus a step up likewise stays at 10800.
        drag(bar, 0);
        click(fm, R.id.x_left);
        assertEquals("87.5 MHz", text(fm, R.id.fm_frequency_text));
        assertArrayEquals(ByteUtil.setFrequency(8750), u.unit.lastCommand());
        drag(bar, 205);
        click(fm, R.id.x_right);
        assertEquals("108.0 MHz", text(fm, R.id.fm_frequency_text));
        assertArrayEquals(ByteUtil.setFrequency(10800), u.unit.lastCommand());
        // a frequency the unit reports outside 87.5–108.0 is shown at the nearest end
        u.unit.push(ByteUtil.frame(ByteUtil.CMD_RADIO, 0x02, 7600 & 0xff, 7600 >> 8));
        idle(100);
        assertEquals("87.5 MHz", text(fm, R.id.fm_frequency_text));
        assertEquals(0, bar.getProgress());

        // station steps stop at the first and the last station of the grid
        click(fm, R.id.fm_btn_scan);
        // A full scan, done by 2400 ms as in the radio test, fills six stations.
        idle(2500);
        click(fm, R.id.play_rightend);
        click(fm, R.id.play_leftend);
        assertArrayEquals(ByteUtil.selectChannel(1), u.unit.lastCommand());
        // Seven steps from channel 1 would pass the sixth station; the last command stays channel
        // 6, at position 5.
        for (int i = 0; i < 7; i++) {
            click(fm, R.id.play_rightend);
        }
        assertArrayEquals(ByteUtil.selectChannel(6), u.unit.lastCommand());
        assertEquals(5, ((FmListAdapter) ((GridView) fm.findViewById(R.id.fm_grid)).getAdapter()).getSelectedPosition());
    }
}
