/*
 * Robolectric tests that feed byte arrays built by ByteUtil.frame into CarDataHandler.onReceive
 * and check the attributes stored on a DeviceConnection. They then send ByteUtil commands through
 * BluetoothFacade to the unit behind UnitLink and check the UnitState that results. Most frame
 * checks pair a truncated frame, which must leave its attributes unset, with the full one.
 * Multi-byte payload values are little-endian. tearDown resets UnitLink so one test's connection
 * does not carry into the next.
 */
package app.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.device.BluetoothFacade;
import app.device.DeviceConnection;
import host.UnitState;
import testsupport.UnitLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The unit's frames as CarDataHandler reads them, and ByteUtil's commands as the unit reads them. */
@RunWith(RobolectricTestRunner.class)
public class CarDataHandlerTest {

    /**
     * Fresh for every test, since JUnit creates a new instance for each test method.
     */
    private final CarDataHandler handler = new CarDataHandler();
    private final DeviceConnection dev = new DeviceConnection();

    @After
    public void tearDown() {
        UnitLink.reset();
    }

    private void feed(int cmd, int sub, int... payload) {
        handler.onReceive(dev, ByteUtil.frame(cmd, sub, payload));
    }

    /** The frame one value byte short (its last value and the checksum cut off). */
    private void feedShort(int cmd, int sub, int... payload) {
        byte[] frame = ByteUtil.frame(cmd, sub, payload);
        // Lets a test check that a frame shorter than its sub-type requires stores nothing.
        handler.onReceive(dev, Arrays.copyOf(frame, frame.length - 2));
    }

    private Object get(String key) {
        return dev.getAttribute(key);
    }

    @Test
    public void infoFrame() {
        // Six payload bytes make an 11-byte frame (payload plus 5), so the shortened frame is the
        // 9 bytes named below.
        feedShort(0x05, 0x10, 0, 0, 0, 3, 30, 12);
        assertNull("9 bytes are too few", get("key_func_supported"));
        feed(0x05, 0x10, 0, 0, 0, 3, 30, 12);
        // The sub byte 0x10 acts as the lowest byte of the function mask; with zero mask bytes
        // after it, the mask is just 0x10.
        assertEquals(0x10, get("key_func_supported"));
        assertEquals(30, get("key_music_volume_max_temp"));
        assertEquals(12, get("key_music_volume_current_temp"));
        assertNull("siri needs 12 bytes", get("key_siri_state"));
        // the mask's four bytes, low first
        feed(0x05, 0x10, 0x01, 0x04, 0x80, 3, 30, 12, 1, 0);
        // Mask bytes 0x10, 0x01, 0x04, 0x80 give 0x80040110. The two extra payload bytes, 1 and 0,
        // become the siri and power states.
        assertEquals(0x80040110, get("key_func_supported"));
        assertEquals(1, get("key_siri_state"));
        assertEquals(0, get("key_power_state"));
    }

    @Test
    public void eqFrames() {
        // Sub-type 0x00 carries one setting as (index, value); index 2 sets treble to 9.
        feed(0x07, 0x00, 2, 9);
        assertEquals(9, get("key_music_volume_treble_current_temp"));
        feed(0x07, 0x00, 8, 4);
        feedShort(0x07, 0x00, 1, 6);
        // The truncated frame for index 1 leaves bass unset.
        assertNull(get("key_music_volume_bass_current_temp"));
        // all settings: volume, bass, treble, L/R, front/rear, effect, loud, mute; exactly 13 bytes
        feed(0x07, 0x01, 20, 1, 2, 3, 4, 5, 1, 0, 7);
        assertNull("14 bytes", get("key_music_volume_bass_current_temp"));
        // Eight values make the 13-byte frame; the first value is the volume, 20, and the next is
        // bass, 1.
        feed(0x07, 0x01, 20, 1, 2, 3, 4, 5, 1, 0);
        assertEquals(20, get("key_music_volume_current_temp"));
        assertEquals(1, get("key_music_volume_bass_current_temp"));
        assertEquals(3, get("key_eq_L_R_current_temp"));
        assertEquals(5, get("key_music_effectEQ_index_current_temp"));
        assertEquals(1, get("key_loud_state"));
        assertEquals(0, get("key_mute_state"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void radioFrames() {
        // Sub-type 0x03 with 1 starts a scan. From then on, each 0x02 frame sets the current
        // frequency and is appended to the scan list: 0x222e = 8750, then 0x2616 = 9750.
        feed(0x08, 0x03, 1);
        feed(0x08, 0x02, 0x2e, 0x22);
        feed(0x08, 0x02, 0x16, 0x26);
        assertEquals(9750, get("key_fm_current_fre"));
        assertEquals(Arrays.asList(8750, 9750), get("key_radios_temp"));
        // With the scan stopped, a further frequency frame does not grow the list.
        feed(0x08, 0x03, 0);
        feed(0x08, 0x02, 0x2e, 0x22);
        assertEquals("collected only while scanning", 2, ((List<Integer>) get("key_radios_temp")).size());
        feed(0x08, 0x03, 1);
        assertEquals("a new scan starts empty", 0, ((List<Integer>) get("key_radios_temp")).size());

        feedShort(0x08, 0x04, 1, 0xb0, 0x1d, 0x28, 0x23);
        assertNull(get("key_radio_band_type_index"));
        // Band frame: index 1, then minimum 0x1db0 = 7600 and maximum 0x2328 = 9000.
        feed(0x08, 0x04, 1, 0xb0, 0x1d, 0x28, 0x23);
        assertEquals(7600, get("key_radio_current_band_min_fre"));
        assertEquals(9000, get("key_radio_current_band_max_fre"));

        // Seven pairs: the first, 0x2616 = 9750, is the current frequency, and the other six
        // replace the station list, e.g. 0x2266 = 8806, including the final 0.
        int[] stations = {0x16, 0x26, 0x66, 0x22, 0x4c, 0x24, 0x08, 0x25, 0x16, 0x26, 0x56, 0x27, 0, 0};
        feedShort(0x08, 0x05, stations);
        // The truncated station frame leaves the list that the new scan emptied still empty.
        assertEquals(0, ((List<Integer>) get("key_radios_temp")).size());
        feed(0x08, 0x05, stations);
        assertEquals(9750, get("key_radio_current_fre"));
        assertEquals(Arrays.asList(8806, 9292, 9480, 9750, 10070, 0), get("key_radios_temp"));
    }

    @Test
    public void musicFrames() {
        feedShort(0x09, 0x02, 3, 0, 5, 0, 0x2c, 0x01, 0x0e, 0x01, 2, 1);
        assertNull(get("key_music_index_temp"));
        // Index 3, total 5, current time 0x012c = 300 and length 0x010e = 270 as 16-bit pairs,
        // then play status 2 and play mode 1.
        feed(0x09, 0x02, 3, 0, 5, 0, 0x2c, 0x01, 0x0e, 0x01, 2, 1);
        assertEquals(3, get("key_music_index_temp"));
        assertEquals(5, get("key_music_total_temp"));
        assertEquals(300, get("key_music_current_time_temp"));
        assertEquals(270, get("key_music_time_temp"));
        assertEquals(2, get("key_music_play_status_temp"));
        assertEquals(1, get("key_music_play_mode_temp"));
        // Status 7 is ignored, and with its flag byte at 0 the volume byte 9 is ignored too.
        feed(0x09, 0x03, 7, 0, 9);
        assertEquals("only 1 or 2 is a play status", 2, get("key_music_play_status_temp"));
        assertNull("volume only with its flag", get("key_music_volume_current_temp"));
        feed(0x09, 0x03, 1, 1, 9);
        assertEquals(1, get("key_music_play_status_temp"));
        assertEquals(9, get("key_music_volume_current_temp"));
        // The progress frame carries current time, length and index as 16-bit pairs, so time
        // becomes 10 and index 4.
        feed(0x09, 0x06, 10, 0, 0x0e, 0x01, 4, 0);
        assertEquals(10, get("key_music_current_time_temp"));
        assertEquals(4, get("key_music_index_temp"));
        feed(0x09, 0x01, 1, 2, 0);
        assertEquals(true, get("key_status_udisk_temp"));
        assertEquals(false, get("key_status_tfcard_temp"));
    }

    @Test
    public void recordAndAuxFrames() {
        // The bytes 4, 3, 2, 1, read low first, form the record time 0x01020304; this frame also
        // marks recording on.
        feed(0x0A, 0x01, 4, 3, 2, 1);
        assertEquals(0x01020304, get("key_record_time"));
        assertEquals(true, get("key_record_status"));
        // The record-play-time frame sets that time to 7 and marks recording off.
        feed(0x0A, 0x03, 7, 0, 0, 0);
        assertEquals(7, get("key_record_play_time"));
        assertEquals(false, get("key_record_status"));
        // The AUX frame turns AUX play and recording on and record playback off.
        feed(0x0B, 0x00, 2, 1);
        assertEquals(true, get("key_aux_play_status"));
        assertEquals(true, get("key_record_status"));
        assertEquals(false, get("key_record_play_status"));
    }

    @Test
    public void timerFrames() {
        // Alarms 1, 2 and 3 use sub-types 0x03, 0x05 and 0x04, each as (on, hour, minute); an on
        // byte of 2 stores 0.
        feed(0x0C, 0x03, 1, 6, 30);
        feed(0x0C, 0x05, 1, 7, 15);
        feed(0x0C, 0x04, 2, 8, 45);
        assertEquals(1, get("key_timer_alarm1_isOn"));
        assertEquals(6, get("key_timer_alarm1_hour"));
        assertEquals("alarm 2 has its own sub-type", 1, get("key_timer_alarm2_isOn"));
        assertEquals(7, get("key_timer_alarm2_hour"));
        assertEquals(15, get("key_timer_alarm2_min"));
        assertEquals("only 1 is on", 0, get("key_timer_alarm3_isOn"));
        assertEquals(45, get("key_timer_alarm3_min"));
        // Light timer frame: on flag, on hour and minute, off hour and minute. The shortened copy
        // stores nothing.
        feedShort(0x0C, 0x01, 1, 18, 0, 23, 30);
        assertNull(get("key_timer_light_isOn"));
        feed(0x0C, 0x01, 1, 18, 0, 23, 30);
        feed(0x0C, 0x02, 0, 7, 30, 8, 0);
        assertEquals("stored as Integer, as TimerActivity reads it", 1, get("key_timer_light_isOn"));
        assertEquals(30, get("key_timer_light_minOfOff"));
        assertEquals(0, get("key_timer_music_isOn"));
        assertEquals(7, get("key_timer_music_hourOfOn"));
    }

    @Test
    public void commandBytesAsTheUnitReadsThem() {
        // UnitLink.connect() links a unit and exposes its state, and UnitLink.device() is the
        // DeviceConnection that the commands are sent on.
        UnitState unit = UnitLink.connect().state();
        DeviceConnection linked = UnitLink.device();
        byte[][] commands = {
                ByteUtil.switchMode(ByteUtil.usbMode(), ByteUtil.mediaRoute()), ByteUtil.setVolume(17),
                ByteUtil.buildKnobCommand(1, -3), ByteUtil.playMusic(3), ByteUtil.setPlayback(false),
                ByteUtil.seekTo(100), ByteUtil.setPlayMode(2), ByteUtil.setFrequency(10450),
                ByteUtil.buildRecordSwitch(true),
                ByteUtil.colorCommand(10, 20, 30), ByteUtil.brightnessCommand(5), ByteUtil.powerCommand(false),
                ByteUtil.scenarioCommand(3), ByteUtil.buildLightTimerCommand(true, 18, 30, 23, 15),
                ByteUtil.buildMusicTimerCommand(true, 6, 0, 7, 5), ByteUtil.buildAlarm1Command(true, 5, 10),
                ByteUtil.buildAlarm2Command(true, 6, 45), ByteUtil.buildAlarm3Command(false, 9, 1),
                ByteUtil.buildTimeSyncCommand(55, 12, 31, 23, 59, 58),
                ByteUtil.buildVoiceEffectCommand(new int[]{1, -2, 3, -4, 5, -6, 7, -8}),
                ByteUtil.buildMicEffectCommand(new int[]{4, 3, 2, 1}), ByteUtil.buildMicSwitchCommand(true),
                ByteUtil.buildMicKnobCommand(2, 5), ByteUtil.buildMagicVoiceValue(7), ByteUtil.buildMixInterval(9),
        };
        // All commands are sent back to back, and UnitLink.idle(500) runs before any assertion, so
        // the unit must apply the whole queue in order.
        for (byte[] command : commands) {
            BluetoothFacade.getInstance().sendCommand(linked, command);
        }
        UnitLink.idle(500);
        assertEquals(ByteUtil.usbMode(), unit.getMode());
        assertEquals(ByteUtil.mediaRoute(), unit.getRoute());
        assertEquals(17, unit.getVolume());
        // buildKnobCommand(1, -3) checks that a negative value survives the trip; the EQ bands
        // below check the same for mixed signs.
        assertEquals(-3, unit.getSetting(1));
        assertEquals(3, unit.getTrackIndex());
        assertFalse(unit.isPlaying());
        assertEquals(100, unit.getPosition());
        assertEquals(2, unit.getPlayMode());
        assertEquals(10450, unit.getFrequency());
        assertTrue(unit.isRecording());
        assertArrayEquals(new int[]{10, 20, 30}, unit.getColor());
        assertEquals(5, unit.getBrightness());
        // powerCommand(false) leaves the light off, and buildAlarm3Command(false, ...) stores 0 as
        // alarm 3's on flag.
        assertFalse(unit.isLightOn());
        assertEquals(3, unit.getScenario());
        assertArrayEquals(new int[]{1, 18, 30, 23, 15}, unit.getLightTimer());
        assertArrayEquals(new int[]{1, 6, 0, 7, 5}, unit.getMusicTimer());
        assertArrayEquals(new int[]{1, 5, 10}, unit.getAlarm(1));
        assertArrayEquals(new int[]{1, 6, 45}, unit.getAlarm(2));
        assertArrayEquals(new int[]{0, 9, 1}, unit.getAlarm(3));
        assertArrayEquals(new int[]{55, 12, 31, 23, 59, 58}, unit.getClock());
        assertArrayEquals(new int[]{1, -2, 3, -4, 5, -6, 7, -8}, unit.getEqBands());
        assertArrayEquals(new int[]{4, 3, 2, 1}, unit.getMicBands());
        assertTrue(unit.isMicOn());
        assertEquals(5, unit.getMicKnob(2));
        assertEquals(7, unit.getDsp(ByteUtil.DSP_MAGIC_VALUE));
        assertEquals(9, unit.getDsp(ByteUtil.DSP_MIX_INTERVAL));

        // Channel and band are sent in a second round after the first batch is checked, with their
        // own idle before the asserts.
        BluetoothFacade.getInstance().sendCommand(linked, ByteUtil.selectChannel(2));
        BluetoothFacade.getInstance().sendCommand(linked, ByteUtil.bandCommand(1));
        UnitLink.idle(100);
        assertEquals(2, unit.getChannel());
        assertEquals(1, unit.getBand());
    }
}
