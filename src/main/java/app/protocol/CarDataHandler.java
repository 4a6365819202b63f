/*
 * Decodes notification frames from a Bluetooth LE car audio device and mirrors their fields into
 * the connection's attribute map, then raises numbered events so listeners can read the new values
 * back. onReceive checks the header byte and dispatches on the command byte at index 2, then
 * usually on a sub-command byte at index 3. Each branch checks its own minimum frame length before
 * reading fields. Values are stored before the matching event is sent, so a listener reacting to
 * the event already sees the update. onConnected queues the first queries after a delay,
 * onDeviceReset wipes the cached attributes, and ensureName fills in a display name when none is
 * set.
 */
package app.protocol;

import android.os.Handler;
import android.os.Looper;

import codec.HexUtil;
import app.device.BluetoothFacade;
import app.device.DeviceConnection;
import app.util.BleCommandSender;
import ble.BleCommand;
import ble.BleEventDispatcher;
import carevent.CarEventType;
import model.MusicItem;
import util.EventType;
import util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用于解析来自BLE设备的数据
 */
public class CarDataHandler extends DeviceHandler {

    /**
     * Log tag for every message written by this handler.
     */
    private static final String TAG = "CarDataHandler";

    /**
     * Reports an empty string as this handler's device type.
     */
    @Override
    public String getDeviceType() {
        return "";
    }

    @Override
    public void onReceive(DeviceConnection device, byte[] data) {
        // The whole frame is logged in hex before any check, so malformed or foreign frames still
        // show up in the log.
        Logger.log(TAG, "deviceReceiveDatawithDevice:" + HexUtil.toHex(data));
        // Three bytes is the smallest frame that holds the header, byte 1 and the command byte;
        // null devices and shorter or null frames are dropped without any event.
        if (device == null || data == null || data.length < 3) {
            return;
        }
        // The connect time is refreshed for every frame that passes the length check, even one
        // whose header does not match below.
        device.setConnectTime(System.currentTimeMillis());
        // Only frames whose first byte equals ByteUtil.HEAD are decoded; byte 1 is never read in
        // this method.
        if ((data[0] & 0xff) == ByteUtil.HEAD) {
            int what = data[2] & 0xff;// 命令字
            if (what == ByteUtil.CMD_INFO) {//主功能
                // Main info layout: bytes 3 to 6 hold the supported-function mask, byte 7 the main
                // function, byte 8 the maximum volume and byte 9 the current volume; bytes 10 and
                // 11 are optional.
                if (data.length < 10) {
                    return;
                }
                // Assembled with data[3] as the lowest byte, e.g. 0x0F, 0x00, 0x00, 0x00 gives 15;
                // a value of 0x80 or more in data[6] sets the int sign bit and makes f negative.
                int f = (0xff & data[3]) | ((0xff & data[4]) << 8) | ((0xff & data[5]) << 16) | ((0xff & data[6]) << 24);//支持的功能
                int m = data[7] & 0xff;//主功能
                int vm = data[8] & 0xff;//音量最大值
                int v = data[9] & 0xff;//当前音量

                device.getAttributes().put("key_music_volume_max_temp", vm);
                device.getAttributes().put("key_music_volume_current_temp", v);
                device.getAttributes().put("key_func_supported", f);

                // Raised only after all three values are stored.
                BleCommandSender.sendEvent(EventType.AB_MAIN_SUPPORTED_FUNCTION.toNumber());

                // Main-function values 0 to 4 each raise their own switch event; any other value
                // raises none, but the volume event below is still sent.
                if (m == 3) {
                    BleCommandSender.sendEvent(EventType.AB_MAIN_TO_U.toNumber());
                } else if (m == 4) {
                    BleCommandSender.sendEvent(EventType.AB_MAIN_TO_TFCARD.toNumber());
                } else if (m == 2) {
                    BleCommandSender.sendEvent(EventType.AB_MAIN_TO_FM.toNumber());
                } else if (m == 1) {

                    BleCommandSender.sendEvent(EventType.AB_MAIN_TO_AUX.toNumber());
                } else if (m == 0) {
                    BleCommandSender.sendEvent(EventType.AB_MAIN_TO_BT.toNumber());
                }
                BleCommandSender.sendEvent(EventType.AB_VOLUME_INFO.toNumber());
                // Frames of 12 bytes or more carry two extra state bytes; 10- or 11-byte frames
                // leave the previous Siri and power attributes untouched.
                if (data.length >= 12) {
                    int siriState = data[10] & 0xff;
                    int powerState = data[11] & 0xff;

                    device.getAttributes().put("key_siri_state", siriState);
                    device.getAttributes().put("key_power_state", powerState);

                    BleCommandSender.sendEvent(carevent.CarEventType.CAR_SIRI_STATE.toNumber());
                    BleCommandSender.sendEvent(carevent.CarEventType.CAR_POWER_STATE.toNumber());

                }

            } else if (what == ByteUtil.CMD_MODE) { //固件返回模式变化
                // Byte 3 must be 0x05 for the mode in byte 4 to count; any other sub-type is
                // ignored.
                if (data.length < 5) {
                    return;
                }
                int bf = data[3] & 0xff;
                int mode = data[4] & 0xff;
                // Uses the same mode-to-event mapping as the main-function byte of the info frame.
                if (bf == 0x05) {
                    if (mode == 3) { //U盘
                        BleCommandSender.sendEvent(EventType.AB_MAIN_TO_U.toNumber());
                    } else if (mode == 4) { //sd卡
                        BleCommandSender.sendEvent(EventType.AB_MAIN_TO_TFCARD.toNumber());
                    } else if (mode == 2) {//收音
                        BleCommandSender.sendEvent(EventType.AB_MAIN_TO_FM.toNumber());
                    } else if (mode == 1) {//AUX
                        BleCommandSender.sendEvent(EventType.AB_MAIN_TO_AUX.toNumber());
                    } else if (mode == 0) { //蓝牙音乐
                        BleCommandSender.sendEvent(EventType.AB_MAIN_TO_BT.toNumber());
                    }
                }
            } else if (what == ByteUtil.CMD_EQ) {//音量 低音，高音变化
                // Sub-type 0x00 needs the selector in byte 4 and the value in byte 5.
                if (data.length < 6) {
                    return;
                }
                int cf = data[3] & 0xff;
                int selector = data[4] & 0xff;
                int value = data[5]; // signed: bass, treble and the balances run below 0
                if (cf == 0x00) {
                    // Selectors outside 0x00 to 0x07 match no case, so nothing is stored and no
                    // event is raised.
                    switch (selector) {
                        case 0x00: // 音量
                            device.getAttributes().put("key_music_volume_current_temp", value);
                            // A volume change raises both the volume event and the EQ refresh,
                            // while the other selectors raise only the EQ refresh.
                            BleCommandSender.sendEvent(EventType.AB_VOLUME_INFO.toNumber());
                            BleCommandSender.sendEvent(carevent.CarEventType.CAR_EQ_REFRESH_INFO.toNumber());
                            break;
                        case 0x01: // 低音
                            device.getAttributes().put("key_music_volume_bass_current_temp", value);
                            BleCommandSender.sendEvent(carevent.CarEventType.CAR_EQ_REFRESH_INFO.toNumber());
                            break;
                        case 0x02: // 高音
                            device.getAttributes().put("key_music_volume_treble_current_temp", value);
                            BleCommandSender.sendEvent(carevent.CarEventType.CAR_EQ_REFRESH_INFO.toNumber());
                            break;
                        case 0x03: // 环绕效果
                            device.getAttributes().put("key_music_effectEQ_index_current_temp", value);
                            BleCommandSender.sendEvent(carevent.CarEventType.CAR_EQ_REFRESH_INFO.toNumber());
                            break;
                        case 0x04: // 左右声道
                            device.getAttributes().put("key_eq_L_R_current_temp", value);
                            BleCommandSender.sendEvent(carevent.CarEventType.CAR_EQ_REFRESH_INFO.toNumber());
                            break;
                        case 0x05: // 前后声道
                            device.getAttributes().put("key_eq_R_A_current_temp", value);
                            BleCommandSender.sendEvent(carevent.CarEventType.CAR_EQ_REFRESH_INFO.toNumber());
                            break;
                        case 0x06: // loud
                            device.getAttributes().put("key_loud_state", value);
                            BleCommandSender.sendEvent(carevent.CarEventType.CAR_EQ_REFRESH_INFO.toNumber());
                            break;
                        case 0x07: // mute
                            device.getAttributes().put("key_mute_state", value);
                            // Mute raises the mute-state event instead of the EQ refresh.
                            BleCommandSender.sendEvent(CarEventType.CAR_MUTE_STATE.toNumber());
                            // A mute value of 1 also raises CAR_ACC_OFF, after the mute event, so
                            // listeners get two events in that order.
                            if (value == 0x01) {

                                BleCommandSender.sendEvent(CarEventType.CAR_ACC_OFF.toNumber());
                            }
                            break;
                    }
                } else if (cf == 0x01) {//断电记忆
                    // The power-off memory frame must be exactly 13 bytes; any other length is
                    // dropped with no event. Fields sit in bytes 4 to 11, and byte 12 is not read.
                    if (data.length == 13) {
                        // Volume, effect index, loud and mute are read unsigned with & 0xff, while
                        // bass, treble and both balances are cast as signed bytes; e.g. 0xFD
                        // stores 253 as volume but -3 as bass.
                        device.getAttributes().put("key_music_volume_current_temp", data[4] & 0xff); // 音量
                        device.getAttributes().put("key_music_volume_bass_current_temp", (int) data[5]); // 低音
                        device.getAttributes().put("key_music_volume_treble_current_temp", (int) data[6]); // 高音
                        device.getAttributes().put("key_eq_L_R_current_temp", (int) data[7]); // 左右声道
                        device.getAttributes().put("key_eq_R_A_current_temp", (int) data[8]); // 前后声道
                        device.getAttributes().put("key_music_effectEQ_index_current_temp", data[9] & 0xff); // 环绕效果
                        device.getAttributes().put("key_loud_state", data[10] & 0xff); // loud
                        device.getAttributes().put("key_mute_state", data[11] & 0xff); // mute
                        // The three events follow only after all eight values are stored.
                        BleCommandSender.sendEvent(carevent.CarEventType.CAR_EQ_REFRESH_INFO.toNumber());
                        BleCommandSender.sendEvent(carevent.CarEventType.CAR_LOUD_STATE.toNumber());
                        BleCommandSender.sendEvent(CarEventType.CAR_MUTE_STATE.toNumber());
                    }
                }
            } else if (what == ByteUtil.CMD_RADIO) {//收音
                if (data.length < 5) {
                    return;
                }
                // The radio sub-command sits in byte 3; the 5-byte minimum covers the one-byte
                // fields of sub-commands 0x01 and 0x03.
                int bf = data[3] & 0xff;
                if (bf == 0x01) {
                    // The channel byte is read unsigned and is sent with the device address as the
                    // event value.
                    int f1 = data[4] & 0xff;
                    device.getAttributes().put("key_fm_current_fre_channel", f1);
                    BleCommandSender.sendDeviceEventWithValue(EventType.AB_FM_REFRESH_RADIOINFO.toNumber(), f1, device.getAddress());

                } else if (bf == 0x02) {
                    if (data.length < 6) {
                        return;
                    }
                    // Frequency comes from bytes 4 and 5, with the higher-index byte passed first,
                    // the order used for every multi-byte field in this method.
                    int f = ByteUtil.toInt16(data[5], data[4]);
                    device.getAttributes().put("key_fm_current_fre", f);

                    BleCommandSender.sendDeviceEventWithValue(EventType.AB_FM_REFRESH_RADIOINFO.toNumber(), f, device.getAddress());

                    // The scan status is written by sub-command 0x03; a missing value counts as 0,
                    // so frequencies are collected only while a scan is marked as running.
                    Integer status = (Integer) device.getAttributes().get("key_fm_scan_status");
                    if (status == null) status = 0;
                    if (status == 1) {
                        // The list is created lazily and stored as an attribute, so later frames
                        // append to the same instance; the unchecked cast expects only a list
                        // under this key.
                        List<Integer> fs = (List<Integer>) device.getAttribute("key_radios_temp");
                        if (fs == null) {
                            fs = new ArrayList<Integer>();
                            device.putAttribute("key_radios_temp", fs);
                        }
                        // Duplicates are not filtered, so a frequency reported twice during one
                        // scan appears twice.
                        fs.add(f);
                        BleCommandSender.sendDeviceEvent(EventType.AB_FM_REFRESH_RADIOS.toNumber(), device.getAddress());
                    }

                } else if (bf == 0x03) {
                    // Status 1 starts a scan and empties the collected list so the new scan starts
                    // fresh; 0 ends it; any other value is not stored, yet the status event below
                    // still carries it.
                    int status = data[4] & 0xff;
                    if (status == 1) {
                        device.getAttributes().put("key_fm_scan_status", status);
                        List<Integer> fs = (List<Integer>) device.getAttribute("key_radios_temp");
                        if (fs == null) {
                            fs = new ArrayList<Integer>();
                            device.putAttribute("key_radios_temp", fs);
                        }
                        fs.clear();
                        // Listeners are told to refresh right away, so they see the now-empty
                        // list.
                        BleCommandSender.sendDeviceEvent(EventType.AB_FM_REFRESH_RADIOS.toNumber(), device.getAddress());
                        Logger.log(TAG, "搜台 开");
                    } else if (status == 0) {
                        device.getAttributes().put("key_fm_scan_status", status);
                        Logger.log(TAG, "搜台 关闭");
                    }
                    // Sent for every status value, including ones that were not stored.
                    BleCommandSender.sendDeviceEventWithValue(EventType.AB_FM_REFRESH_SCAN_STATUS.toNumber(), status, device.getAddress());
                } else if (bf == 0x04) {
                    // Band frame: byte 4 is the band index, bytes 5 and 6 the minimum frequency,
                    // and bytes 7 and 8 the maximum.
                    if (data.length < 9) {
                        return;
                    }
                    int band_type_index = data[4] & 0xff;
                    int min_fre = ByteUtil.toInt16(data[6], data[5]);
                    int max_fre = ByteUtil.toInt16(data[8], data[7]);

                    device.getAttributes().put("key_radio_band_type_index", band_type_index);
                    device.getAttributes().put("key_radio_current_band_min_fre", min_fre);
                    device.getAttributes().put("key_radio_current_band_max_fre", max_fre);

                    // Unlike the other radio events here, this one is sent without a value or
                    // device address.
                    BleCommandSender.sendEvent(EventType.AB_FM_REFRESH_RADIOINFO.toNumber());

                    Logger.log(TAG, "band_type_index:" + band_type_index);
                } else if (bf == 0x05) { //当前电台所在波段的所有电台
                    // Needs 18 bytes: the current frequency in bytes 4 and 5, then six stations in
                    // bytes 6 to 17.
                    if (data.length < 18) {
                        return;
                    }
                    // An existing list is cleared rather than replaced, so code holding the
                    // reference sees the new contents, and any scan collection in progress is
                    // reset.
                    List<Integer> fs = (List<Integer>) device.getAttribute("key_radios_temp");
                    if (fs == null) {
                        fs = new ArrayList<Integer>();
                        device.putAttribute("key_radios_temp", fs);
                    } else {
                        fs.clear();
                    }
                    int f1 = ByteUtil.toInt16(data[5], data[4]);
                    device.getAttributes().put("key_radio_current_fre", f1);
                    // i takes 6, 8, 10, 12, 14 and 16, giving six stations, each from the pair (i,
                    // i+1); the 18-byte check keeps data[17] in range.
                    for (int i = 6; i < 18; i = i + 2) {
                        fs.add(ByteUtil.toInt16(data[i + 1], data[i]));
                    }
                    BleCommandSender.sendEvent(CarEventType.CAR_RADIO_REFRESH_INFO.toNumber());
                    BleCommandSender.sendDeviceEvent(EventType.AB_FM_REFRESH_RADIOS.toNumber(), device.getAddress());
                } else if (bf == 0x06) { //当前所在波段，频道，频率
                    if (data.length < 8) {
                        return;
                    }
                    // Band index is in byte 4, channel in byte 5, and frequency in bytes 6 and 7.
                    int band_type_index = data[4] & 0xff;
                    int f1 = data[5] & 0xff;
                    int f2 = ByteUtil.toInt16(data[7], data[6]);

                    device.getAttributes().put("key_radio_current_fre_channel", f1);
                    device.getAttributes().put("key_radio_current_fre", f2);
                    device.getAttributes().put("key_radio_band_type_index", band_type_index);

                    BleCommandSender.sendEvent(CarEventType.CAR_RADIO_REFRESH_INFO.toNumber());
                    // The reported band is echoed back as a band command at once through
                    // sendCommand, not through the queue used in onConnected.
                    BluetoothFacade.getInstance().sendCommand(device, ByteUtil.bandCommand(band_type_index));

                }
            } else if (what == ByteUtil.CMD_MUSIC) {
                // The music sub-command sits in byte 3; the 5-byte minimum covers sub-command
                // 0x04, which reads only byte 4, and the other sub-commands check for longer
                // frames.
                if (data.length < 5) {
                    return;
                }
                int bf = data[3] & 0xff;
                if (bf == 0x01) {
                    if (data.length < 7) {
                        return;
                    }
                    int status_udisk = data[4] & 0xff;
                    int status_tfcard = data[5] & 0xff;
                    int status_aux = data[6] & 0xff;
                    // Each presence flag is true only for a byte value of 1; no event is raised
                    // for these three.
                    device.getAttributes().put("key_status_udisk_temp", status_udisk == 1);
                    device.getAttributes().put("key_status_tfcard_temp", status_tfcard == 1);
                    device.getAttributes().put("key_status_aux_temp", status_aux == 1);
                } else if (bf == 0x02) {
                    if (data.length < 14) {
                        return;
                    }
                    // Play info layout: song index in bytes 4 and 5, total in 6 and 7, elapsed
                    // time in 8 and 9, length in 10 and 11, play status in 12 and play mode in 13.
                    int musicNumber = ByteUtil.toInt16(data[5], data[4]);
                    int musicTotal = ByteUtil.toInt16(data[7], data[6]);
                    int nowTime = ByteUtil.toInt16(data[9], data[8]);
                    int lengthTime = ByteUtil.toInt16(data[11], data[10]);
                    int status = data[12] & 0xff;
                    int model = data[13] & 0xff;
                    // Only statuses 1 and 2 are stored; any other value keeps the previous play
                    // status, while the other fields are still overwritten.
                    if (status == 1 || status == 2) {
                        device.getAttributes().put("key_music_play_status_temp", status);
                    }
                    Logger.log(TAG, "当前歌曲序号:" + musicNumber
                            + "   总数:" + musicTotal
                            + "   当前歌曲时间进度:" + nowTime
                            + "  当前歌曲时间:" + lengthTime);
                    device.getAttributes().put("key_music_index_temp", musicNumber);
                    device.getAttributes().put("key_music_total_temp", musicTotal);
                    device.getAttributes().put("key_music_current_time_temp", nowTime);
                    device.getAttributes().put("key_music_time_temp", lengthTime);
                    device.getAttributes().put("key_music_play_mode_temp", model);

                    // The playback-mode and music-info events are sent before the list request.
                    BleCommandSender.sendDeviceEvent(EventType.AB_REFRESH_MUSIC_PLAYBACK_MODE.toNumber(), device.getAddress());
                    BleCommandSender.sendDeviceEvent(EventType.AB_REFRESH_MUSIC_INFO.toNumber(), device.getAddress());
                    // Each play-info frame sends a new list request, with the total song count as
                    // its argument.
                    BluetoothFacade.getInstance().sendCommand(device, ByteUtil.musicCommand(ByteUtil.MUSIC_LIST, musicTotal)); // 读指定歌曲

                } else if (bf == 0x03) {
                    if (data.length < 7) {
                        return;
                    }
                    // Byte 4 is the play state, byte 5 says whether byte 6 holds a volume.
                    int isplay = data[4] & 0xff;
                    int hasvolume = data[5] & 0xff;//是否有音量
                    int volume = data[6] & 0xff;
                    // Volume is stored only when the flag is 1, and the playback event is raised
                    // only for play states 1 or 2, so a frame with only a volume updates the
                    // attribute without any event.
                    if (hasvolume == 1) {
                        device.getAttributes().put("key_music_volume_current_temp", volume);
                    }
                    if (isplay == 1 || isplay == 2) {
                        device.getAttributes().put("key_music_play_status_temp", isplay);
                        BleCommandSender.sendEvent(EventType.AB_REFRESH_MUSIC_PLAYBACK.toNumber());
                    }

                } else if (bf == 0x04) {
                    // The mode byte is stored raw, with no range check.
                    int p = data[4] & 0xff;
                    device.getAttributes().put("key_music_play_mode_temp", p);
                    BleCommandSender.sendEvent(EventType.AB_REFRESH_MUSIC_PLAYMODE.toNumber());
                } else if (0x00 == bf) {
                    // List-entry layout: flag bits in byte 4, model in byte 5, song key in bytes 6
                    // and 7, and payload from byte 8.
                    if (data.length < 9) {
                        return;
                    }
                    // The map of entries keyed by song key lives in the attributes, so it persists
                    // across frames until onDeviceReset clears them.
                    HashMap<Integer, MusicItem> musics = (HashMap<Integer, MusicItem>) device.getAttribute("key_musics_temp");
                    if (null == musics) {
                        musics = new HashMap<Integer, MusicItem>();
                        device.putAttribute("key_musics_temp", musics);
                    }
                    int flag = data[4] & 0xff;
                    int key_model = data[5] & 0xff;

                    int key = ByteUtil.toInt16(data[7], data[6]);
                    // An existing item for the same key is reused, so a payload split over several
                    // frames builds up in one entry.
                    MusicItem item = musics.get(key);
                    if (item == null) {
                        item = new MusicItem();
                    }
                    // The payload runs from index 8 up to but not including the last byte; e.g. a
                    // 12-byte frame copies indices 8, 9 and 10, and a 9-byte frame gives an empty
                    // array.
                    byte[] d = new byte[data.length - 9];
                    System.arraycopy(data, 8, d, 0, d.length);

                    item.setKey(key);
                    item.setModel(key_model);

                    // 已完整的条目重新写入数据，否则追加分包数据
                    if (item.isComplete()) {
                        // isComplete still holds the state left by the previous frame for this
                        // key, because this frame's flags are applied only after the write.
                        item.setData(d);
                    } else {
                        item.appendData(d);
                    }
                    musics.put(key, item);

                    // Called for every fragment, whether or not the entry is finished.
                    BluetoothFacade.getInstance().refresh();

                    // Bits 1 and 2 both mark the item incomplete so the next frame for this key
                    // appends. Bit 4 marks it complete and is the only place AB_REFRESH_MUSICS is
                    // raised. Because bit 4 is checked last, it wins: flag 0x05 ends complete.
                    if ((flag & 1) == 1) {
                        item.setComplete(false);
                    }

                    if ((flag & 2) == 2) {
                        item.setComplete(false);
                    }

                    if ((flag & 4) == 4) {
                        item.setComplete(true);
                        BleCommandSender.sendDeviceEvent(EventType.AB_REFRESH_MUSICS.toNumber(), device.getAddress());
                    }
                } else if (bf == 0x05) {
                    if (data.length < 6) {
                        return;
                    }
                    // Only the current song index changes here.
                    int musicNumber = ByteUtil.toInt16(data[5], data[4]);
                    Logger.log(TAG, "当前歌曲序号:" + musicNumber);
                    device.getAttributes().put("key_music_index_temp", musicNumber);
                    BleCommandSender.sendDeviceEvent(EventType.AB_REFRESH_MUSIC_INFO_PLAYINDEX.toNumber(), device.getAddress());

                } else if (bf == 0x06) {
                    if (data.length < 10) {
                        return;
                    }
                    // Elapsed time, total time and play index, each a two-byte field.
                    int playTime = ByteUtil.toInt16(data[5], data[4]);//	播放时
                    int totalTime = ByteUtil.toInt16(data[7], data[6]);//	总时
                    int playIndex = ByteUtil.toInt16(data[9], data[8]);//	播放序号
                    Logger.log(TAG, "当前歌曲时间:" + playTime);
                    device.getAttributes().put("key_music_current_time_temp", playTime);
                    device.getAttributes().put("key_music_time_temp", totalTime);
                    device.getAttributes().put("key_music_index_temp", playIndex);

                    BleCommandSender.sendDeviceEvent(EventType.AB_REFRESH_MUSIC_INFO_1.toNumber(), device.getAddress());
                }
            } else if (what == ByteUtil.CMD_RECORD) {//录音
                if (data.length < 5) {
                    return;
                }
                // The record sub-command sits in byte 3.
                int bf = data[3] & 0xff;
                if (bf == 0x00) {
                    // Only a byte value of 1 means recording; every other value stores false.
                    int f = data[4] & 0xff;
                    if (f == 1) {
                        device.getAttributes().put("key_record_status", true);
                    } else {
                        device.getAttributes().put("key_record_status", false);
                    }

                    BleCommandSender.sendEvent(EventType.AB_RECORD_STATUS.toNumber());

                } else if (bf == 0x01) {
                    if (data.length < 8) {
                        return;
                    }
                    // A 32-bit time built from bytes 4 to 7, with the highest-index byte passed
                    // first.
                    int f = ByteUtil.toInt32(data[7], data[6], data[5], data[4]);
                    device.getAttributes().put("key_record_time", f);
                    BleCommandSender.sendEvent(EventType.AB_RECORD_TIME.toNumber());

                    //开始录音
                    device.getAttributes().put("key_record_status", true);
                    BleCommandSender.sendEvent(EventType.AB_RECORD_STATUS.toNumber());
                } else if (bf == 0x02) {
                    // Records the playback state, then forces the recording state to false,
                    // sending the two events in that order.
                    int f = data[4] & 0xff;
                    if (f == 1) {
                        device.getAttributes().put("key_record_play_status", true);
                    } else {
                        device.getAttributes().put("key_record_play_status", false);
                    }
                    BleCommandSender.sendEvent(EventType.AB_RECORD_PLAY_STATUS.toNumber());

                    device.getAttributes().put("key_record_status", false);
                    BleCommandSender.sendEvent(EventType.AB_RECORD_STATUS.toNumber());


                } else if (bf == 0x03) {
                    if (data.length < 8) {
                        return;
                    }
                    // Unlike the recording time, the playback time is also sent as the event's
                    // value.
                    int f = ByteUtil.toInt32(data[7], data[6], data[5], data[4]);
                    device.getAttributes().put("key_record_play_time", f);
                    BleCommandSender.sendEventWithValue(EventType.AB_RECORD_PLAY_TIME.toNumber(), f);

                    // A playback-time frame also forces the recording state to false.
                    device.getAttributes().put("key_record_status", false);
                    BleCommandSender.sendEvent(EventType.AB_RECORD_STATUS.toNumber());
                }
            } else if (what == ByteUtil.CMD_AUX) {//AUX 播放与录音状态应答
                if (data.length < 6) {
                    return;
                }
                // Only type 0x00 is decoded; the play state is in byte 4 and the record state in
                // byte 5.
                int type = data[3] & 0xff;
                if (type == 0x00) {
                    int play_status = data[4] & 0xff;
                    int record_status = data[5] & 0xff;

                    // Stores true only for a play state of 2.
                    device.getAttributes().put("key_aux_play_status", (play_status == 2 ? true : false));

                    // Record state 1 means recording and 2 means playing back a recording; any
                    // other value leaves both attributes as they were.
                    if (record_status == 0x01) {
                        device.getAttributes().put("key_record_status", true);
                        device.getAttributes().put("key_record_play_status", false);
                    } else if (record_status == 0x02) {
                        device.getAttributes().put("key_record_status", false);
                        device.getAttributes().put("key_record_play_status", true);
                    }
                    BleCommandSender.sendEvent(EventType.AB_AUX_PLAY_AND_RECORD_STATUS.toNumber());
                }
            } else if (what == ByteUtil.CMD_LIGHT) { //彩光应答
                if (data.length < 5) {
                    return;
                }
                // Only type 0x00 is decoded, and it stores the colour index from byte 4.
                int type = data[3] & 0xff;
                if (type == 0x00) {
                    int index = data[4] & 0xff;
                    device.getAttributes().put("key_light_color_index", index);
                    BleCommandSender.sendEvent(EventType.AB_REFRESH_LIGHT_INFO.toNumber());
                }
            } else if (what == ByteUtil.CMD_TIMER) { //响应定时器
                // Seven bytes covers the alarm frames, which read bytes 4 to 6; the light and
                // music timers check for 9 below.
                if (data.length < 7) {
                    return;
                }
                int bf = data[3] & 0xff;
                // Clock timer frames are accepted but nothing is stored or raised.
                if (bf == ByteUtil.TIMER_CLOCK) {
                    return;
                } else if (bf == ByteUtil.TIMER_LIGHT) {//灯定时
                    if (data.length < 9) {
                        return;
                    }

                    // On only for a byte value of 1; stored below as the integer 1 or 0 rather
                    // than a boolean.
                    boolean isOn = ((data[4] & 0xff) == 1) ? true : false;
                    int hourOfOn = data[5] & 0xff;
                    int minOfOn = data[6] & 0xff;
                    int hourOfOff = data[7] & 0xff;
                    int minOfOff = data[8] & 0xff;

                    device.getAttributes().put("key_timer_light_isOn", isOn ? 1 : 0);
                    device.getAttributes().put("key_timer_light_hourOfOn", hourOfOn);
                    device.getAttributes().put("key_timer_light_minOfOn", minOfOn);
                    device.getAttributes().put("key_timer_light_hourOfOff", hourOfOff);
                    device.getAttributes().put("key_timer_light_minOfOff", minOfOff);

                    BleCommandSender.sendEvent(EventType.AB_REFRESH_TIMER_INFO.toNumber());
                } else if (bf == ByteUtil.TIMER_MUSIC) {//音乐定时
                    if (data.length < 9) {
                        return;
                    }
                    boolean isOn = ((data[4] & 0xff) == 1) ? true : false;
                    int hourOfOn = data[5] & 0xff;
                    int minOfOn = data[6] & 0xff;
                    int hourOfOff = data[7] & 0xff;
                    int minOfOff = data[8] & 0xff;

                    device.getAttributes().put("key_timer_music_isOn", isOn ? 1 : 0);
                    device.getAttributes().put("key_timer_music_hourOfOn", hourOfOn);
                    device.getAttributes().put("key_timer_music_minOfOn", minOfOn);
                    device.getAttributes().put("key_timer_music_hourOfOff", hourOfOff);
                    device.getAttributes().put("key_timer_music_minOfOff", minOfOff);

                    BleCommandSender.sendEvent(EventType.AB_REFRESH_TIMER_INFO.toNumber());
                } else if (bf == ByteUtil.TIMER_ALARM1) {//闹钟1
                    // Alarms carry only the on flag, hour and minute, so the 7-byte check above is
                    // enough.
                    boolean isOn = ((data[4] & 0xff) == 1) ? true : false;
                    int hour = data[5] & 0xff;
                    int min = data[6] & 0xff;

                    device.getAttributes().put("key_timer_alarm1_isOn", isOn ? 1 : 0);
                    device.getAttributes().put("key_timer_alarm1_hour", hour);
                    device.getAttributes().put("key_timer_alarm1_min", min);

                    BleCommandSender.sendEvent(EventType.AB_REFRESH_TIMER_INFO.toNumber());
                } else if (bf == ByteUtil.TIMER_ALARM2) {//闹钟2
                    boolean isOn = ((data[4] & 0xff) == 1) ? true : false;
                    int hour = data[5] & 0xff;
                    int min = data[6] & 0xff;

                    device.getAttributes().put("key_timer_alarm2_isOn", isOn ? 1 : 0);
                    device.getAttributes().put("key_timer_alarm2_hour", hour);
                    device.getAttributes().put("key_timer_alarm2_min", min);

                    BleCommandSender.sendEvent(EventType.AB_REFRESH_TIMER_INFO.toNumber());
                } else if (bf == ByteUtil.TIMER_ALARM3) {//闹钟3
                    boolean isOn = ((data[4] & 0xff) == 1) ? true : false;
                    int hour = data[5] & 0xff;
                    int min = data[6] & 0xff;

                    device.getAttributes().put("key_timer_alarm3_isOn", isOn ? 1 : 0);
                    device.getAttributes().put("key_timer_alarm3_hour", hour);
                    device.getAttributes().put("key_timer_alarm3_min", min);

                    BleCommandSender.sendEvent(EventType.AB_REFRESH_TIMER_INFO.toNumber());
                }
            }
        }
    }

    /**
     * Uses the connection's own name as the display name.
     */
    private String getDeviceName(DeviceConnection device) {
        return device.getName();
    }

    /**
     * Null devices are ignored. The name extra is written only when it is missing or blank, so a
     * non-blank name already set is never overwritten; e.g. a value of "  " is replaced.
     */
    @Override
    public void ensureName(DeviceConnection device) {
        if (device != null) {
            String name = getDeviceName(device);
            String obj_name = device.getExtra("name", "");
            if (obj_name == null || obj_name.trim().equals("")) {
                device.putExtra("name", name);
            }
        }
    }

    /**
     * 重置连接设备，清理缓存
     */
    @Override
    public void onDeviceReset(DeviceConnection deviceConnection) {
        // Clearing also drops the cached station list and music map, so later frames build new
        // ones; deviceConnection must not be null.
        deviceConnection.getAttributes().clear();
        // Both update events are posted only after the attributes are emptied.
        BleEventDispatcher.post(BleCommand.BLE_UPDATE_DEVICE_INFO.toNumber(), deviceConnection.getAddress());
        BleEventDispatcher.post(BleCommand.BLE_UPDATE_DEVICE_LIST.toNumber());
    }

    @Override
    public void onConnected(final DeviceConnection device) {
        // The connected event carries the device name and goes out before any query is sent.
        BleEventDispatcher.post(BleCommand.BLE_DEVICE_CONNECTED.toNumber(), device.getName());

        // A Handler on the main looper runs the runnable on the main thread whatever thread called
        // onConnected.
        Handler handler = new Handler(Looper.getMainLooper());
        // The three commands are queued 2000 ms after connecting rather than at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Queued in this order: info query, state query, then the init command.
                BluetoothFacade.getInstance().queueCommand(device, ByteUtil.infoQueryCommand());
                BluetoothFacade.getInstance().queueCommand(device, ByteUtil.stateQueryCommand());
                BluetoothFacade.getInstance().queueCommand(device, ByteUtil.initCommand());
            }
        }, 2000L);
    }


}
