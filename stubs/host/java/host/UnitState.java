package host;

import app.protocol.ByteUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The stand-in unit's own state, and its answers: every frame is computed from this state in
 * the 0xAB shape CarDataHandler parses. Commands are the frames ByteUtil builds (its command
 * bytes are read from ByteUtil's constants). No Bluetooth here: UnitStandIn carries the frames.
 */
public class UnitState {

    // report sub-types the unit uses (the bytes CarDataHandler reads)
    static final int EQ_REPORT_ONE = 0x00, EQ_REPORT_ALL = 0x01;
    static final int RADIO_CHANNEL = 0x01, RADIO_FREQ = 0x02, RADIO_SCAN = 0x03, RADIO_BAND = 0x04,
            RADIO_STATIONS = 0x05, RADIO_INFO = 0x06;
    static final int MUSIC_TITLE = 0x00, MUSIC_MEDIA = 0x01, MUSIC_INFO = 0x02, MUSIC_STATUS = 0x03,
            MUSIC_MODE = 0x04, MUSIC_INDEX = 0x05, MUSIC_PROGRESS = 0x06;
    static final int RECORD_STATUS = 0x00, RECORD_TIME = 0x01;
    static final int MODE_REPORT = 0x05;
    /** UTF-16LE title bytes per 0x09 0x00 packet: 20-byte notifications less 9 bytes of frame, kept even. */
    static final int TITLE_CHUNK = 10;

    public static final int DEFAULT_FUNCTIONS = 0x10 | 0x20 | 0x40 | 0x80 | 0x40000;
    public static final int PAUSED = 1, PLAYING = 2;

    public static class Track {
        public final String title;
        public final int seconds;

        public Track(String title, int seconds) {
            this.title = title;
            this.seconds = seconds;
        }
    }

    // main
    int functions = DEFAULT_FUNCTIONS;
    int mode = ByteUtil.btMusicMode();
    int route = ByteUtil.mainRoute();
    int maxVolume = 30;
    /** volume, bass, treble, effect, left/right, front/rear, loud, mute (EQ selectors 0..7) */
    final int[] settings = {12, 0, 0, 0, 0, 0, 0, 0};
    final int[] eqBands = new int[8];
    final int[] micBands = new int[4];
    boolean micOn;
    final int[] micKnobs = {8, 8, 8, 8};
    /** magic switch, mix switch, reverb switch, magic type, magic value, mix value, mix interval */
    final int[] dsp = new int[7];
    int siri = 0;
    int power = 1;

    // radio (frequencies in 10 kHz)
    final int[][] bands = {{8750, 10800}, {7600, 9000}, {6500, 7400}};
    /** the stations on the air in each band, what a scan finds */
    final int[][] air = {{8810, 9150, 9480, 9750, 10070, 10450, 10710}, {7820, 8250, 8950}, {6610, 7000}};
    int band = 0;
    int frequency = 9750;
    int channel = 4;
    final int[] stations = {8810, 9150, 9480, 9750, 10070, 10450};
    boolean radioScanning;
    int scanCursor;
    final List<Integer> scanFound = new ArrayList<>();

    // storage and tracks
    boolean uDisk = true, tfCard = true, aux = true;
    final List<Track> uDiskTracks = new ArrayList<>(Arrays.asList(
            new Track("Highway Song", 215), new Track("Night Drive", 187), new Track("夜航", 242),
            new Track("Morning Traffic", 198), new Track("Long Road Home", 305)));
    final List<Track> tfTracks = new ArrayList<>(Arrays.asList(
            new Track("Radio Edit", 176), new Track("Acoustic Session", 254), new Track("Live Set", 331)));
    /** the storage the track state belongs to: usbMode or tfCardMode */
    int storage = ByteUtil.usbMode();
    int trackIndex = 1;
    int position = 0;
    int playStatus = PAUSED;
    int playMode = 0;

    // record / aux
    boolean recording;
    int recordSeconds;
    boolean auxPlaying;

    // light
    boolean lightOn = true;
    int brightness = 8;
    int red = 255, green = 255, blue = 255;
    int scenario = 0;

    // timers: on, hour on, min on, hour off, min off
    final int[] lightTimer = {0, 18, 0, 23, 0};
    final int[] musicTimer = {0, 7, 30, 8, 0};
    /** alarm 1..3: on, hour, min */
    final int[][] alarms = {{0, 7, 0}, {0, 7, 30}, {0, 8, 0}};
    /** year since 1970, month, day, hour, min, sec (as the app last set it) */
    final int[] clock = {55, 1, 1, 0, 0, 0};

    // ---------------------------------------------------------------- getters for tests

    public int getFunctions() { return functions; }
    public int getMode() { return mode; }
    public int getRoute() { return route; }
    public int getVolume() { return settings[0]; }
    public int getMaxVolume() { return maxVolume; }
    public int getSetting(int selector) { return settings[selector]; }
    public int[] getEqBands() { return eqBands.clone(); }
    public int[] getMicBands() { return micBands.clone(); }
    public boolean isMicOn() { return micOn; }
    public int getMicKnob(int index) { return micKnobs[index]; }
    public int getDsp(int selector) { return dsp[selector]; }
    public int getBand() { return band; }
    public int getFrequency() { return frequency; }
    public int getChannel() { return channel; }
    public int[] getStations() { return stations.clone(); }
    public boolean isRadioScanning() { return radioScanning; }
    public boolean hasUDisk() { return uDisk; }
    public boolean hasTfCard() { return tfCard; }
    public int getTrackIndex() { return trackIndex; }
    public int getPosition() { return position; }
    public boolean isPlaying() { return playStatus == PLAYING; }
    public int getPlayMode() { return playMode; }
    public List<Track> getTracks() { return new ArrayList<>(tracks()); }
    public boolean isRecording() { return recording; }
    public boolean isAuxPlaying() { return auxPlaying; }
    public boolean isLightOn() { return lightOn; }
    public int getBrightness() { return brightness; }
    public int[] getColor() { return new int[]{red, green, blue}; }
    public int getScenario() { return scenario; }
    public int[] getLightTimer() { return lightTimer.clone(); }
    public int[] getMusicTimer() { return musicTimer.clone(); }
    public int[] getAlarm(int number) { return alarms[number - 1].clone(); }
    public int[] getClock() { return clock.clone(); }

    // ---------------------------------------------------------------- commands

    /** True for a frame in ByteUtil's shape with a good checksum. */
    static boolean valid(byte[] cmd) {
        return cmd != null && cmd.length >= 5 && (cmd[0] & 0xff) == ByteUtil.HEAD
                && (cmd[cmd.length - 1] & 0xff) == ByteUtil.checksum(cmd, cmd.length - 1);
    }

    private static int u(byte[] c, int i) {
        return i < c.length - 1 ? c[i] & 0xff : 0;
    }

    private static int s(byte[] c, int i) {
        return i < c.length - 1 ? c[i] : 0;
    }

    private static int u16(byte[] c, int i) {
        return ByteUtil.toInt16((byte) u(c, i + 1), (byte) u(c, i));
    }

    /** Applies one command; returns the frames the unit answers with, in order. */
    List<byte[]> handle(byte[] cmd) {
        List<byte[]> out = new ArrayList<>();
        if (!valid(cmd)) {
            return out;
        }
        int sub = cmd[3] & 0xff;
        switch (cmd[2] & 0xff) {
            case ByteUtil.CMD_INFO:
                if (sub == ByteUtil.INFO_INIT) {
                    out.addAll(everything());
                } else {
                    out.add(info());
                }
                break;
            case ByteUtil.CMD_MODE:
                if (sub == ByteUtil.MODE_SWITCH) {
                    switchMode(u(cmd, 4), u(cmd, 5));
                    out.add(modeFrame());
                    if (isStorageMode()) {
                        out.add(playbackInfo());
                    } else if (mode == ByteUtil.radioMode()) {
                        out.add(radioStations());
                        out.add(radioFrequency());
                        out.add(radioChannel());
                    }
                } else {
                    out.add(modeFrame());
                    out.add(media());
                }
                break;
            case ByteUtil.CMD_EQ:
                eq(sub, cmd, out);
                break;
            case ByteUtil.CMD_RADIO:
                radio(sub, cmd, out);
                break;
            case ByteUtil.CMD_MUSIC:
                music(sub, u16(cmd, 4), out);
                break;
            case ByteUtil.CMD_RECORD:
                if (sub == ByteUtil.RECORD_SWITCH) {
                    recording = u(cmd, 4) == 1;
                    if (recording) {
                        recordSeconds = 0;
                    }
                    out.add(recordStatus());
                }
                break;
            case ByteUtil.CMD_AUX:
                if (sub == ByteUtil.AUX_PLAY) {
                    auxPlaying = u(cmd, 4) == 2;
                    out.add(auxFrame());
                }
                break;
            case ByteUtil.CMD_TIMER:
                timer(sub, cmd, out);
                break;
            case ByteUtil.CMD_LIGHT:
                light(sub, cmd, out);
                break;
        }
        return out;
    }

    private void switchMode(int newMode, int newRoute) {
        route = newRoute;
        boolean source = newMode == ByteUtil.btMusicMode() || newMode == ByteUtil.radioMode()
                || (newMode == ByteUtil.auxMode() && aux)
                || (newMode == ByteUtil.usbMode() && uDisk)
                || (newMode == ByteUtil.tfCardMode() && tfCard);
        if (!source || newMode == mode) {
            return;
        }
        mode = newMode;
        if (isStorageMode() && storage != mode) {
            storage = mode;
            trackIndex = 1;
            position = 0;
        }
        if (!isStorageMode()) {
            playStatus = PAUSED;
        }
        if (mode != ByteUtil.auxMode()) {
            auxPlaying = false;
        }
    }

    private void eq(int sub, byte[] cmd, List<byte[]> out) {
        switch (sub) {
            case ByteUtil.EQ_SET: {
                int selector = u(cmd, 4);
                if (selector < settings.length) {
                    int value = s(cmd, 5);
                    settings[selector] = selector == ByteUtil.EQ_VOLUME ? Math.max(0, Math.min(maxVolume, value)) : value;
                    out.add(eqOne(selector));
                }
                break;
            }
            case ByteUtil.EQ_BANDS:
                for (int i = 0; i < eqBands.length; i++) {
                    eqBands[i] = s(cmd, 4 + i);
                }
                break;
            case ByteUtil.MIC_BANDS:
                for (int i = 0; i < micBands.length; i++) {
                    micBands[i] = s(cmd, 4 + i);
                }
                break;
            case ByteUtil.MIC_SWITCH:
                micOn = u(cmd, 4) == 1;
                break;
            case ByteUtil.MIC_KNOB:
                if (u(cmd, 4) < micKnobs.length) {
                    micKnobs[u(cmd, 4)] = s(cmd, 5);
                }
                break;
            case ByteUtil.DSP:
                if (u(cmd, 4) < dsp.length) {
                    dsp[u(cmd, 4)] = s(cmd, 5);
                }
                break;
        }
    }

    private void radio(int sub, byte[] cmd, List<byte[]> out) {
        switch (sub) {
            case ByteUtil.RADIO_CHANNEL: {
                int ch = u(cmd, 4);
                if (ch >= 1 && ch <= stations.length && stations[ch - 1] != 0) {
                    channel = ch;
                    frequency = stations[ch - 1];
                }
                out.add(radioChannel());
                out.add(radioFrequency());
                break;
            }
            case ByteUtil.RADIO_FREQUENCY:
                frequency = Math.max(bands[band][0], Math.min(bands[band][1], u16(cmd, 4)));
                channel = stationNumber(frequency);
                out.add(radioFrequency());
                break;
            case ByteUtil.RADIO_SCAN:
                if (u(cmd, 4) == 1) {
                    radioScanning = true;
                    scanCursor = bands[band][0] - 1;
                    scanFound.clear();
                    out.add(radioScanStatus());
                } else if (radioScanning) {
                    out.addAll(endRadioScan());
                } else {
                    out.add(radioScanStatus());
                }
                break;
            case ByteUtil.RADIO_BAND: {
                int b = u(cmd, 4);
                if (b < bands.length) {
                    band = b;
                    frequency = Math.max(bands[band][0], Math.min(bands[band][1], frequency));
                }
                out.add(radioBand());
                break;
            }
        }
    }

    /** One step of a station scan: the next station on the air, or the end of the scan. */
    List<byte[]> radioScanStep() {
        List<byte[]> out = new ArrayList<>();
        if (!radioScanning) {
            return out;
        }
        for (int f : air[band]) {
            if (f > scanCursor && f <= bands[band][1]) {
                scanCursor = f;
                scanFound.add(f);
                frequency = f;
                out.add(radioFrequency());
                return out;
            }
        }
        out.addAll(endRadioScan());
        return out;
    }

    private List<byte[]> endRadioScan() {
        radioScanning = false;
        if (!scanFound.isEmpty()) {
            Arrays.fill(stations, 0);
            for (int i = 0; i < stations.length && i < scanFound.size(); i++) {
                stations[i] = scanFound.get(i);
            }
            channel = 1;
            frequency = stations[0];
        }
        List<byte[]> out = new ArrayList<>();
        out.add(radioScanStatus());
        out.add(radioStations());
        out.add(radioInfo());
        out.add(radioFrequency());
        out.add(radioChannel());
        return out;
    }

    private int stationNumber(int f) {
        for (int i = 0; i < stations.length; i++) {
            if (stations[i] == f) {
                return i + 1;
            }
        }
        return 0;
    }

    private void music(int sub, int value, List<byte[]> out) {
        int count = tracks().size();
        switch (sub) {
            case ByteUtil.MUSIC_LIST:
                for (int id = 1; id <= Math.min(value, count); id++) {
                    out.addAll(titlePackets(id));
                }
                break;
            case ByteUtil.MUSIC_QUERY:
                out.add(playbackInfo());
                break;
            case ByteUtil.MUSIC_PLAYBACK:
                playStatus = value == PLAYING && count > 0 ? PLAYING : PAUSED;
                out.add(playStatusFrame());
                break;
            case ByteUtil.MUSIC_PLAY_MODE:
                playMode = value;
                out.add(playModeFrame());
                break;
            case ByteUtil.MUSIC_PLAY:
                if (value >= 1 && value <= count) {
                    trackIndex = value;
                    position = 0;
                    playStatus = PLAYING;
                }
                out.add(indexFrame());
                out.add(progress());
                out.add(playStatusFrame());
                break;
            case ByteUtil.MUSIC_SEEK_TO:
                position = clampPosition(value);
                out.add(progress());
                break;
            case ByteUtil.MUSIC_SEEK_BACKWARD:
                position = clampPosition(position - 5);
                out.add(progress());
                break;
            case ByteUtil.MUSIC_SEEK_FORWARD:
                position = clampPosition(position + 5);
                out.add(progress());
                break;
        }
    }

    private void timer(int sub, byte[] cmd, List<byte[]> out) {
        switch (sub) {
            case ByteUtil.TIMER_CLOCK:
                for (int i = 0; i < clock.length; i++) {
                    clock[i] = u(cmd, 4 + i);
                }
                out.add(clockFrame());
                // the unit reports its timers and alarms when the app sets its clock
                out.add(timerFrame(ByteUtil.TIMER_LIGHT));
                out.add(timerFrame(ByteUtil.TIMER_MUSIC));
                for (int n = 1; n <= 3; n++) {
                    out.add(alarmFrame(n));
                }
                break;
            case ByteUtil.TIMER_LIGHT:
            case ByteUtil.TIMER_MUSIC: {
                int[] t = sub == ByteUtil.TIMER_LIGHT ? lightTimer : musicTimer;
                for (int i = 0; i < t.length; i++) {
                    t[i] = u(cmd, 4 + i);
                }
                out.add(timerFrame(sub));
                break;
            }
            case ByteUtil.TIMER_ALARM1:
            case ByteUtil.TIMER_ALARM2:
            case ByteUtil.TIMER_ALARM3: {
                int[] a = alarms[alarmNumber(sub) - 1];
                for (int i = 0; i < a.length; i++) {
                    a[i] = u(cmd, 4 + i);
                }
                out.add(alarmFrame(alarmNumber(sub)));
                break;
            }
        }
    }

    private static int alarmNumber(int sub) {
        return sub == ByteUtil.TIMER_ALARM1 ? 1 : sub == ByteUtil.TIMER_ALARM2 ? 2 : 3;
    }

    private static int alarmSub(int number) {
        return number == 1 ? ByteUtil.TIMER_ALARM1 : number == 2 ? ByteUtil.TIMER_ALARM2 : ByteUtil.TIMER_ALARM3;
    }

    private void light(int sub, byte[] cmd, List<byte[]> out) {
        switch (sub) {
            case ByteUtil.LIGHT_POWER:
                lightOn = u(cmd, 4) == 1;
                break;
            case ByteUtil.LIGHT_BRIGHTNESS:
                brightness = u(cmd, 4);
                break;
            case ByteUtil.LIGHT_COLOR:
                red = u(cmd, 4);
                green = u(cmd, 5);
                blue = u(cmd, 6);
                break;
            case ByteUtil.LIGHT_SCENARIO:
                scenario = u(cmd, 4);
                break;
            default:
                return;
        }
        out.add(lightFrame());
    }

    // ---------------------------------------------------------------- time

    boolean isStorageMode() {
        return mode == ByteUtil.usbMode() || mode == ByteUtil.tfCardMode();
    }

    List<Track> tracks() {
        if (storage == ByteUtil.tfCardMode()) {
            return tfCard ? tfTracks : new ArrayList<Track>();
        }
        return uDisk ? uDiskTracks : new ArrayList<Track>();
    }

    private int clampPosition(int p) {
        List<Track> t = tracks();
        int max = trackIndex >= 1 && trackIndex <= t.size() ? t.get(trackIndex - 1).seconds : 0;
        return Math.max(0, Math.min(max, p));
    }

    /** True while something runs on the unit's clock (a track playing, a recording). */
    boolean running() {
        return (playStatus == PLAYING && isStorageMode() && !tracks().isEmpty()) || recording;
    }

    /** One second passes. */
    List<byte[]> tick() {
        List<byte[]> out = new ArrayList<>();
        List<Track> t = tracks();
        if (playStatus == PLAYING && isStorageMode() && !t.isEmpty()) {
            position++;
            if (trackIndex < 1 || trackIndex > t.size() || position >= t.get(trackIndex - 1).seconds) {
                // play mode 0: next (the list repeats), 1: the same track again, 2: shuffle
                if (playMode == 2) {
                    trackIndex = (trackIndex * 7 + 3) % t.size() + 1;
                } else if (playMode != 1) {
                    trackIndex = trackIndex % t.size() + 1;
                }
                position = 0;
                out.add(indexFrame());
            }
            out.add(progress());
        }
        if (recording) {
            recordSeconds++;
            out.add(recordTime());
        }
        return out;
    }

    // ---------------------------------------------------------------- frames

    private static byte[] frame(int cmd, int sub, int... payload) {
        return ByteUtil.frame(cmd, sub, payload);
    }

    private static int lo(int v) {
        return v & 0xff;
    }

    private static int hi(int v) {
        return (v >> 8) & 0xff;
    }

    /** 0x05: function mask (4 bytes, low first), mode, max volume, volume, siri, power. */
    byte[] info() {
        return frame(ByteUtil.CMD_INFO, lo(functions), hi(functions), (functions >> 16) & 0xff,
                (functions >> 24) & 0xff, mode, maxVolume, settings[0], siri, power);
    }

    byte[] modeFrame() {
        return frame(ByteUtil.CMD_MODE, MODE_REPORT, mode);
    }

    byte[] eqOne(int selector) {
        return frame(ByteUtil.CMD_EQ, EQ_REPORT_ONE, selector, settings[selector]);
    }

    /** 0x07 0x01: volume, bass, treble, left/right, front/rear, effect, loud, mute (13 bytes). */
    byte[] eqAll() {
        return frame(ByteUtil.CMD_EQ, EQ_REPORT_ALL, settings[0], settings[1], settings[2], settings[4],
                settings[5], settings[3], settings[6], settings[7]);
    }

    byte[] radioChannel() {
        return frame(ByteUtil.CMD_RADIO, RADIO_CHANNEL, channel);
    }

    byte[] radioFrequency() {
        return frame(ByteUtil.CMD_RADIO, RADIO_FREQ, lo(frequency), hi(frequency));
    }

    byte[] radioScanStatus() {
        return frame(ByteUtil.CMD_RADIO, RADIO_SCAN, radioScanning ? 1 : 0);
    }

    byte[] radioBand() {
        return frame(ByteUtil.CMD_RADIO, RADIO_BAND, band, lo(bands[band][0]), hi(bands[band][0]),
                lo(bands[band][1]), hi(bands[band][1]));
    }

    byte[] radioStations() {
        int[] p = new int[2 + stations.length * 2];
        p[0] = lo(frequency);
        p[1] = hi(frequency);
        for (int i = 0; i < stations.length; i++) {
            p[2 + i * 2] = lo(stations[i]);
            p[3 + i * 2] = hi(stations[i]);
        }
        return frame(ByteUtil.CMD_RADIO, RADIO_STATIONS, p);
    }

    byte[] radioInfo() {
        return frame(ByteUtil.CMD_RADIO, RADIO_INFO, band, channel, lo(frequency), hi(frequency));
    }

    byte[] media() {
        return frame(ByteUtil.CMD_MUSIC, MUSIC_MEDIA, uDisk ? 1 : 0, tfCard ? 1 : 0, aux ? 1 : 0);
    }

    /** 0x09 0x02: index, total, position, length (16-bit each), play status, play mode. */
    byte[] playbackInfo() {
        List<Track> t = tracks();
        int length = trackIndex >= 1 && trackIndex <= t.size() ? t.get(trackIndex - 1).seconds : 0;
        return frame(ByteUtil.CMD_MUSIC, MUSIC_INFO, lo(trackIndex), hi(trackIndex), lo(t.size()), hi(t.size()),
                lo(position), hi(position), lo(length), hi(length), playStatus, playMode);
    }

    byte[] playStatusFrame() {
        return frame(ByteUtil.CMD_MUSIC, MUSIC_STATUS, playStatus, 0, settings[0]);
    }

    byte[] playModeFrame() {
        return frame(ByteUtil.CMD_MUSIC, MUSIC_MODE, playMode);
    }

    byte[] indexFrame() {
        return frame(ByteUtil.CMD_MUSIC, MUSIC_INDEX, lo(trackIndex), hi(trackIndex));
    }

    byte[] progress() {
        List<Track> t = tracks();
        int length = trackIndex >= 1 && trackIndex <= t.size() ? t.get(trackIndex - 1).seconds : 0;
        return frame(ByteUtil.CMD_MUSIC, MUSIC_PROGRESS, lo(position), hi(position), lo(length), hi(length),
                lo(trackIndex), hi(trackIndex));
    }

    /**
     * 0x09 0x00 packets of one title (UTF-16LE): flag, storage, id (16-bit), title bytes, then
     * the checksum byte CarDataHandler leaves out. Flags: 1 first, 2 middle, 4 last (5 alone).
     */
    List<byte[]> titlePackets(int id) {
        byte[] title = tracks().get(id - 1).title.getBytes(StandardCharsets.UTF_16LE);
        List<byte[]> out = new ArrayList<>();
        int packets = Math.max(1, (title.length + TITLE_CHUNK - 1) / TITLE_CHUNK);
        for (int i = 0; i < packets; i++) {
            int from = i * TITLE_CHUNK;
            int to = Math.min(title.length, from + TITLE_CHUNK);
            int flag = (i == 0 ? 1 : 0) | (i == packets - 1 ? 4 : 0);
            if (flag == 0) {
                flag = 2;
            }
            int[] p = new int[4 + to - from];
            p[0] = flag;
            p[1] = storage;
            p[2] = lo(id);
            p[3] = hi(id);
            for (int k = from; k < to; k++) {
                p[4 + k - from] = title[k] & 0xff;
            }
            out.add(frame(ByteUtil.CMD_MUSIC, MUSIC_TITLE, p));
        }
        return out;
    }

    byte[] recordStatus() {
        return frame(ByteUtil.CMD_RECORD, RECORD_STATUS, recording ? 1 : 0);
    }

    byte[] recordTime() {
        return frame(ByteUtil.CMD_RECORD, RECORD_TIME, lo(recordSeconds), hi(recordSeconds),
                (recordSeconds >> 16) & 0xff, (recordSeconds >> 24) & 0xff);
    }

    /** 0x0B 0x00: aux play (2 playing, 1 paused), record (1 recording, 0 idle). */
    byte[] auxFrame() {
        return frame(ByteUtil.CMD_AUX, ByteUtil.AUX_PLAY, auxPlaying ? 2 : 1, recording ? 1 : 0);
    }

    byte[] clockFrame() {
        return frame(ByteUtil.CMD_TIMER, ByteUtil.TIMER_CLOCK, clock);
    }

    byte[] timerFrame(int sub) {
        return frame(ByteUtil.CMD_TIMER, sub, sub == ByteUtil.TIMER_LIGHT ? lightTimer : musicTimer);
    }

    byte[] alarmFrame(int number) {
        return frame(ByteUtil.CMD_TIMER, alarmSub(number), alarms[number - 1]);
    }

    /** 0x0D 0x00: the light's scenario index. */
    byte[] lightFrame() {
        return frame(ByteUtil.CMD_LIGHT, 0x00, scenario);
    }

    /** What the unit reports after the app's init command: its whole state. */
    List<byte[]> everything() {
        List<byte[]> out = new ArrayList<>();
        out.add(eqAll());
        out.add(radioInfo());
        out.add(radioStations());
        out.add(media());
        if (isStorageMode()) {
            out.add(playbackInfo());
        }
        out.add(recordStatus());
        out.add(auxFrame());
        out.add(timerFrame(ByteUtil.TIMER_LIGHT));
        out.add(timerFrame(ByteUtil.TIMER_MUSIC));
        for (int n = 1; n <= 3; n++) {
            out.add(alarmFrame(n));
        }
        out.add(lightFrame());
        return out;
    }

    // ---------------------------------------------------------------- what the user may read

    /** The unit's state in a few lines, as the host's `unit` action prints it. */
    public String describe() {
        String[] modeNames = {"bt music", "aux", "radio", "usb", "tf card"};
        List<Track> t = tracks();
        StringBuilder found = new StringBuilder();
        for (int f : stations) {
            found.append(found.length() == 0 ? "" : " ").append(mhz(f));
        }
        return String.format(Locale.US, "mode %s, volume %d/%d%n"
                        + "eq: bass %d, treble %d, effect %d, left/right %d, front/rear %d, loud %d, mute %d,"
                        + " bands %s%nmic %s, bands %s, knobs %s; dsp %s%n"
                        + "radio: band %d, %s MHz, channel %d, stations %s%s%n"
                        + "media: usb %s, tf %s, aux %s; track %d/%d at %d s, %s, play mode %d; recording %s,"
                        + " aux %s%nlight %s, colour %d,%d,%d, brightness %d, scene %d%n"
                        + "timers: light %s, music %s; alarms %s, %s, %s; clock %d-%02d-%02d %02d:%02d",
                mode < modeNames.length ? modeNames[mode] : "" + mode, settings[0], maxVolume, settings[1],
                settings[2], settings[3], settings[4], settings[5], settings[6], settings[7],
                Arrays.toString(eqBands), onOff(micOn), Arrays.toString(micBands), Arrays.toString(micKnobs),
                Arrays.toString(dsp), band, mhz(frequency), channel, found, radioScanning ? " (scanning)" : "",
                in(uDisk), in(tfCard), in(aux), trackIndex, t.size(), position,
                playStatus == PLAYING ? "playing" : "paused", playMode, recording ? recordSeconds + " s" : "no",
                auxPlaying ? "playing" : "paused", onOff(lightOn), red, green, blue, brightness, scenario,
                times(lightTimer), times(musicTimer), times(alarms[0]), times(alarms[1]), times(alarms[2]),
                1970 + clock[0], clock[1], clock[2], clock[3], clock[4]);
    }

    private static String mhz(int f) {
        return String.format(Locale.US, "%.1f", f / 100.0);
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    private static String in(boolean present) {
        return present ? "in" : "out";
    }

    /** on, hour, min[, hour, min]: "on 06:45-23:00" */
    private static String times(int[] t) {
        String s = (t[0] == 1 ? "on" : "off") + String.format(Locale.US, " %02d:%02d", t[1], t[2]);
        return t.length > 3 ? s + String.format(Locale.US, "-%02d:%02d", t[3], t[4]) : s;
    }
}
