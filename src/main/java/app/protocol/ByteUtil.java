/*
 * Builds every frame the app sends to the unit, each in a single call. The constants name command
 * bytes per topic and the sub-command bytes under each, and the builders fill in the payload. All
 * builders go through frame, which sets the header, copies each payload int as one byte and
 * appends the checksum. toInt16 and toInt32 go the other way, joining received bytes high byte
 * first, and checksum is shared by both directions.
 */
package app.protocol;

/**
 * Command frames for the unit, in the shape of the unit's own frames that CarDataHandler reads:
 * [0xAB, 0x00, cmd, sub, payload..., checksum], the checksum being the low byte of the sum of
 * the bytes before it. 16-bit values go low byte first; signed values as two's complement bytes.
 * The command and sub-command bytes are chosen here only.
 */
public class ByteUtil {

    /**
     * The first byte of every frame; frame writes it and a zero byte before the command.
     */
    public static final int HEAD = 0xAB;

    // command bytes, one per topic (the same byte the unit answers with)
    public static final int CMD_INFO = 0x05;
    public static final int CMD_MODE = 0x06;
    public static final int CMD_EQ = 0x07;
    public static final int CMD_RADIO = 0x08;
    public static final int CMD_MUSIC = 0x09;
    public static final int CMD_RECORD = 0x0A;
    public static final int CMD_AUX = 0x0B;
    public static final int CMD_TIMER = 0x0C;
    public static final int CMD_LIGHT = 0x0D;

    // CMD_INFO
    public static final int INFO_QUERY = 0x00;
    public static final int INFO_CONNECT = 0x01;
    public static final int INFO_INIT = 0x02;
    // CMD_MODE
    public static final int MODE_QUERY = 0x00;
    /**
     * The payload of a MODE_SWITCH frame is the mode number followed by the route, both from the
     * helpers below.
     */
    public static final int MODE_SWITCH = 0x05;
    // CMD_EQ
    public static final int EQ_SET = 0x00;          // selector, value (0 volume, 1 bass, 2 treble, 3 effect, 4 L/R, 5 front/rear, 6 loud, 7 mute)
    public static final int EQ_BANDS = 0x02;        // 8 band values
    public static final int MIC_BANDS = 0x03;       // 4 band values
    public static final int MIC_SWITCH = 0x04;
    public static final int MIC_KNOB = 0x05;        // index, value
    public static final int DSP = 0x06;             // selector (DSP_*), value
    /**
     * A selector inside the EQ_SET payload, not a sub byte: setVolume(20) gives [0xAB, 0x00, 0x07,
     * 0x00, 0x00, 0x14, 0xC6].
     */
    public static final int EQ_VOLUME = 0x00;
    /**
     * DSP selectors go into the first payload byte after the DSP sub byte, with the value second.
     */
    public static final int DSP_MAGIC_SWITCH = 0x00;
    public static final int DSP_MIX_SWITCH = 0x01;
    public static final int DSP_REVERB_SWITCH = 0x02;
    public static final int DSP_MAGIC_TYPE = 0x03;
    public static final int DSP_MAGIC_VALUE = 0x04;
    public static final int DSP_MIX_VALUE = 0x05;
    public static final int DSP_MIX_INTERVAL = 0x06;
    // CMD_RADIO
    public static final int RADIO_CHANNEL = 0x01;
    public static final int RADIO_FREQUENCY = 0x02;
    public static final int RADIO_SCAN = 0x03;
    public static final int RADIO_BAND = 0x04;
    // CMD_MUSIC (16-bit value after the sub byte)
    public static final int MUSIC_LIST = 0x01;
    public static final int MUSIC_QUERY = 0x02;
    public static final int MUSIC_PLAYBACK = 0x03;  // 2 play, 1 pause (the unit's play status values)
    public static final int MUSIC_PLAY_MODE = 0x04;
    public static final int MUSIC_PLAY = 0x05;
    public static final int MUSIC_SEEK_TO = 0x06;
    public static final int MUSIC_SEEK_BACKWARD = 0x07;
    public static final int MUSIC_SEEK_FORWARD = 0x08;
    // CMD_RECORD
    public static final int RECORD_SWITCH = 0x00;
    // CMD_AUX
    public static final int AUX_PLAY = 0x00;        // 2 play, 1 pause
    // CMD_TIMER (the sub-types CarDataHandler reads)
    public static final int TIMER_CLOCK = 0x00;
    public static final int TIMER_LIGHT = 0x01;
    public static final int TIMER_MUSIC = 0x02;
    public static final int TIMER_ALARM1 = 0x03;
    public static final int TIMER_ALARM3 = 0x04;
    public static final int TIMER_ALARM2 = 0x05;
    // CMD_LIGHT
    public static final int LIGHT_POWER = 0x01;
    public static final int LIGHT_BRIGHTNESS = 0x02;
    public static final int LIGHT_COLOR = 0x03;
    public static final int LIGHT_SCENARIO = 0x04;

    // modes (the unit's source numbers 0..4; eq and light are app pages)
    public static int btMusicMode() { return 0; }
    public static int auxMode() { return 1; }
    public static int radioMode() { return 2; }
    public static int usbMode() { return 3; }
    public static int tfCardMode() { return 4; }
    public static int eqMode() { return 5; }
    public static int lightMode() { return 6; }

    // routes (the app page the unit is driven from)
    public static int mainRoute() { return 0; }
    public static int mediaRoute() { return 1; }
    public static int auxRoute() { return 2; }
    public static int radioRoute() { return 3; }

    public static int toInt16(byte hi, byte lo) {
        // High byte first: toInt16((byte) 0x12, (byte) 0x34) is 0x1234, which is 4660; masking
        // keeps bytes above 0x7F from sign-extending.
        return ((hi & 0xff) << 8) | (lo & 0xff);
    }

    public static int toInt32(byte b3, byte b2, byte b1, byte b0) {
        // Big-endian; a first byte of 0x80 or more gives a negative int.
        return ((b3 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b1 & 0xff) << 8) | (b0 & 0xff);
    }

    public static int checksum(byte[] data, int length) {
        int sum = 0;
        // Sums only the first length bytes; a length beyond the array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xff;
        }
        // Keeps the low byte of the sum: a total of 0x1F3 gives 0xF3.
        return sum & 0xff;
    }

    /** [0xAB, 0x00, cmd, sub, payload..., checksum]; each payload int is sent as one byte. */
    public static byte[] frame(int cmd, int sub, int... payload) {
        // Five fixed bytes (head, zero, command, sub, checksum) plus one per payload value, so a
        // frame without payload is 5 bytes long.
        byte[] data = new byte[5 + payload.length];
        data[0] = (byte) HEAD;
        data[1] = 0x00;
        data[2] = (byte) cmd;
        data[3] = (byte) sub;
        for (int i = 0; i < payload.length; i++) {
            // The cast keeps the low 8 bits: 300 is sent as 0x2C and -1 as 0xFF.
            data[4 + i] = (byte) payload[i];
        }
        // The checksum covers every byte before it, the head included.
        data[data.length - 1] = (byte) checksum(data, data.length - 1);
        return data;
    }

    private static int bit(boolean on) {
        return on ? 1 : 0;
    }

    // info / mode

    public static byte[] connectCommand() {
        // Gives [0xAB, 0x00, 0x05, 0x01, 0xB1], since 171 + 0 + 5 + 1 = 177 = 0xB1.
        return frame(CMD_INFO, INFO_CONNECT);
    }

    public static byte[] infoQueryCommand() {
        return frame(CMD_INFO, INFO_QUERY);
    }

    public static byte[] initCommand() {
        return frame(CMD_INFO, INFO_INIT);
    }

    public static byte[] stateQueryCommand() {
        return frame(CMD_MODE, MODE_QUERY);
    }

    public static byte[] switchMode(int mode, int route) {
        return frame(CMD_MODE, MODE_SWITCH, mode, route);
    }

    // volume / EQ / mic / DSP

    public static byte[] buildKnobCommand(int idx, int value) {
        // Selector then value, each one byte, under EQ_SET.
        return frame(CMD_EQ, EQ_SET, idx, value);
    }

    public static byte[] setVolume(int value) {
        return buildKnobCommand(EQ_VOLUME, value);
    }

    public static byte[] buildVoiceTabCommand(int idx, Integer tab) {
        // A null tab throws NullPointerException when unboxed to pass as an int.
        return buildKnobCommand(idx, tab);
    }

    public static byte[] buildVoiceEffectCommand(int[] values) {
        // The array becomes the payload as is; its length is not checked, so the frame is 5 +
        // values.length bytes.
        return frame(CMD_EQ, EQ_BANDS, values);
    }

    public static byte[] buildMicEffectCommand(int[] values) {
        return frame(CMD_EQ, MIC_BANDS, values);
    }

    public static byte[] buildMicSwitchCommand(boolean on) {
        return frame(CMD_EQ, MIC_SWITCH, bit(on));
    }

    public static byte[] buildMicKnobCommand(int idx, int value) {
        return frame(CMD_EQ, MIC_KNOB, idx, value);
    }

    public static byte[] buildMagicVoiceSwitch(boolean on) {
        return frame(CMD_EQ, DSP, DSP_MAGIC_SWITCH, bit(on));
    }

    public static byte[] buildMixSwitch(boolean on) {
        return frame(CMD_EQ, DSP, DSP_MIX_SWITCH, bit(on));
    }

    public static byte[] buildReverbSwitch(boolean on) {
        return frame(CMD_EQ, DSP, DSP_REVERB_SWITCH, bit(on));
    }

    public static byte[] buildMagicVoiceType(Integer type) {
        // A null type throws NullPointerException on unboxing.
        return frame(CMD_EQ, DSP, DSP_MAGIC_TYPE, type);
    }

    public static byte[] buildMagicVoiceValue(int value) {
        return frame(CMD_EQ, DSP, DSP_MAGIC_VALUE, value);
    }

    public static byte[] buildMixValue(int value) {
        return frame(CMD_EQ, DSP, DSP_MIX_VALUE, value);
    }

    public static byte[] buildMixInterval(int value) {
        return frame(CMD_EQ, DSP, DSP_MIX_INTERVAL, value);
    }

    // radio (frequencies in 10 kHz steps, e.g. 9750 = 97.50 MHz)

    public static byte[] setFrequency(int freq) {
        // Low byte first: 9750 (0x2616) gives payload 0x16, 0x26 and checksum 171 + 8 + 2 + 22 +
        // 38 = 241 = 0xF1.
        return frame(CMD_RADIO, RADIO_FREQUENCY, freq & 0xff, (freq >> 8) & 0xff);
    }

    public static byte[] selectChannel(int channel) {
        return frame(CMD_RADIO, RADIO_CHANNEL, channel);
    }

    public static byte[] startScan() {
        // The unit's radio station scan, 1 to start and 0 to stop; it has nothing to do with the
        // BLE scan.
        return frame(CMD_RADIO, RADIO_SCAN, 1);
    }

    public static byte[] stopScan() {
        return frame(CMD_RADIO, RADIO_SCAN, 0);
    }

    public static byte[] bandCommand(int band) {
        return frame(CMD_RADIO, RADIO_BAND, band);
    }

    // record / aux

    public static byte[] buildRecordSwitch(boolean on) {
        return frame(CMD_RECORD, RECORD_SWITCH, bit(on));
    }

    public static byte[] setAuxPlay(boolean play) {
        // Play sends 2 and pause 1, matching setPlayback.
        return frame(CMD_AUX, AUX_PLAY, play ? 2 : 1);
    }

    // tracks

    public static byte[] musicCommand(int sub, int value) {
        // Low byte first, and only the low 16 bits survive: seekTo(300) sends 0x2C, 0x01, while
        // 65536 would send 0, 0.
        return frame(CMD_MUSIC, sub, value & 0xff, (value >> 8) & 0xff);
    }

    public static byte[] playMusic(int id) {
        return musicCommand(MUSIC_PLAY, id);
    }

    public static byte[] seekTo(int seconds) {
        return musicCommand(MUSIC_SEEK_TO, seconds);
    }

    public static byte[] seekBackward() {
        // No payload: a 5-byte frame with the sub byte alone.
        return frame(CMD_MUSIC, MUSIC_SEEK_BACKWARD);
    }

    public static byte[] seekForward() {
        return frame(CMD_MUSIC, MUSIC_SEEK_FORWARD);
    }

    public static byte[] setPlayMode(int mode) {
        return frame(CMD_MUSIC, MUSIC_PLAY_MODE, mode);
    }

    public static byte[] queryPlayback() {
        return frame(CMD_MUSIC, MUSIC_QUERY);
    }

    public static byte[] setPlayback(boolean play) {
        return frame(CMD_MUSIC, MUSIC_PLAYBACK, play ? 2 : 1);
    }

    // lights

    public static byte[] powerCommand(boolean on) {
        return frame(CMD_LIGHT, LIGHT_POWER, bit(on));
    }

    public static byte[] brightnessCommand(int value) {
        return frame(CMD_LIGHT, LIGHT_BRIGHTNESS, value);
    }

    public static byte[] colorCommand(int r, int g, int b) {
        // Each channel is one byte, so 256 is sent as 0.
        return frame(CMD_LIGHT, LIGHT_COLOR, r, g, b);
    }

    public static byte[] scenarioCommand(int index) {
        return frame(CMD_LIGHT, LIGHT_SCENARIO, index);
    }

    // timers

    public static byte[] buildLightTimerCommand(boolean on, int hourOn, int minOn, int hourOff, int minOff) {
        // Payload: on flag, then the on time, then the off time, each field one byte.
        return frame(CMD_TIMER, TIMER_LIGHT, bit(on), hourOn, minOn, hourOff, minOff);
    }

    public static byte[] buildMusicTimerCommand(boolean on, int hourOn, int minOn, int hourOff, int minOff) {
        return frame(CMD_TIMER, TIMER_MUSIC, bit(on), hourOn, minOn, hourOff, minOff);
    }

    public static byte[] buildAlarm1Command(boolean on, int hour, int min) {
        // Payload: on flag, hour and minute; the alarm number picks the sub byte only.
        return frame(CMD_TIMER, TIMER_ALARM1, bit(on), hour, min);
    }

    public static byte[] buildAlarm2Command(boolean on, int hour, int min) {
        return frame(CMD_TIMER, TIMER_ALARM2, bit(on), hour, min);
    }

    public static byte[] buildAlarm3Command(boolean on, int hour, int min) {
        return frame(CMD_TIMER, TIMER_ALARM3, bit(on), hour, min);
    }

    public static byte[] buildTimeSyncCommand(int yearSince1970, int month, int day, int hour, int min, int sec) {
        // Six one-byte fields after the TIMER_CLOCK sub byte, in the order year, month, day, hour,
        // minute, second.
        return frame(CMD_TIMER, TIMER_CLOCK, yearSince1970, month, day, hour, min, sec);
    }
}
