/*
 * Robolectric tests of rules the screens share: events reach a screen only for the unit's address,
 * BaseStackActivity lets a command through at most once per 200 ms, its function flags come from
 * all four bytes of the unit's info frame, and CarDataHandler builds a track title from several
 * music packets. Screens opened with open() are destroyed after each test and UnitLink is then
 * reset.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.device.BluetoothFacade;
import app.device.DeviceConnection;
import app.protocol.ByteUtil;
import app.protocol.CarDataHandler;
import app.util.BleCommandSender;
import ble.BleCommand;
import ble.BleEventDispatcher;
import com.wellarix.bluetrum.car_audio.R;
import host.UnitStandIn;
import model.MusicItem;
import testsupport.UnitLink;
import util.EventType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The shared rules the screens rest on (issue 3): events, the send gate, function flags, track titles. */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

    private static final String OTHER = "00:11:22:AB:CD:99";
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        UnitLink.reset();
    }

    /**
     * Unlike BleJobsTest.open this does not idle; each test idles where it needs to.
     */
    private <T extends BaseStackActivity> T open(Class<T> cls) {
        ActivityController<T> screen = Robolectric.buildActivity(cls).setup();
        screens.add(screen);
        return screen.get();
    }

    @Test
    public void postedEventsReachRegisteredScreensWithCodeAddressAndValue() {
        UnitStandIn unit = UnitLink.connect();
        FMActivity fm = open(FMActivity.class);
        View scanButton = fm.findViewById(R.id.fm_btn_scan);
        int scanStatus = EventType.AB_FM_REFRESH_SCAN_STATUS.toNumber();

        // The same scan-status event, first for OTHER and then for the unit: only the unit's copy
        // moves the FM scan button.
        BleCommandSender.sendDeviceEventWithValue(scanStatus, 1, OTHER);
        UnitLink.idle(10);
        assertFalse("another unit's event is not applied", scanButton.isSelected());
        BleCommandSender.sendDeviceEventWithValue(scanStatus, 1, unit.getAddress());
        UnitLink.idle(10);
        assertTrue("arg1 1: the scan runs", scanButton.isSelected());
        BleCommandSender.sendDeviceEventWithValue(scanStatus, 0, unit.getAddress());
        UnitLink.idle(10);
        assertFalse("arg1 0: the scan ended", scanButton.isSelected());

        // With the scan screen open and OTHER selected, a posted BLE_ADD_DEVICE_CONNECT carrying
        // the unit's address makes that address the last one.
        open(BleScanActivity.class);
        BluetoothFacade.getInstance().selectDevice(OTHER);
        BleEventDispatcher.post(BleCommand.BLE_ADD_DEVICE_CONNECT.toNumber(), unit.getAddress());
        UnitLink.idle(10);
        assertEquals(unit.getAddress(), BluetoothFacade.getInstance().getLastAddress());
    }

    @Test
    public void sendGatePassesOncePer200Ms() throws InterruptedException {
        BaseStackActivity screen = open(BaseStackActivity.class);
        // The first call passes and opens a 200 ms window; a second call inside it is refused. The
        // wait is a real Thread.sleep, since this class runs on the real clock.
        assertTrue(screen.canSendCommand());
        assertFalse("within 200 ms", screen.canSendCommand());
        Thread.sleep(210);
        assertTrue(screen.canSendCommand());
        assertFalse("the window starts again", screen.canSendCommand());
    }

    @Test
    public void functionFlagsFromTheInfoFrameUseAllFourBytes() {
        BaseStackActivity screen = open(BaseStackActivity.class);
        // The masks 0x10, 0x200 and 0x40000 each lie in a different byte of the flags. The unit
        // sets none of 0x20 and 0x100, so their combined mask is refused.
        assertFalse("no unit", screen.isFunctionSupported(16));
        UnitStandIn unit = UnitLink.connect();
        unit.setFunctions(0x10 | 0x200 | 0x40000);
        UnitLink.idle(100);
        assertTrue(screen.isFunctionSupported(0x10));
        assertTrue("byte 4", screen.isFunctionSupported(0x200));
        assertTrue("byte 5", screen.isFunctionSupported(0x40000));
        assertFalse(screen.isFunctionSupported(0x20 | 0x100));
        unit.setFunctions(0);
        UnitLink.idle(100);
        assertFalse(screen.isFunctionSupported(0x10));
    }

    /** One 0x09 0x00 packet of a title: flag, storage, 16-bit id, UTF-16LE bytes [from, to). */
    private static byte[] packet(int flag, int id, byte[] text, int from, int to) {
        // Four header values plus the slice: bytes 0 to 10 give 14 values.
        int[] p = new int[4 + to - from];
        p[0] = flag;
        p[1] = ByteUtil.usbMode();
        // The id goes out low byte first: 0x0107 becomes 0x07 then 0x01.
        p[2] = id & 0xff;
        p[3] = id >> 8;
        for (int i = from; i < to; i++) {
            p[4 + i - from] = text[i];
        }
        return ByteUtil.frame(ByteUtil.CMD_MUSIC, 0x00, p);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void trackTitleIsAssembledFromItsPackets() {
        CarDataHandler handler = new CarDataHandler();
        DeviceConnection dev = new DeviceConnection();
        // "Highway Song" is 12 UTF-16LE characters, 24 bytes, sent as slices 0..10, 10..20 and
        // 20..24 with flags 1, 2 and 4; the item is complete only after the flag-4 packet.
        byte[] title = "Highway Song".getBytes(StandardCharsets.UTF_16LE);
        int id = 0x0107;

        handler.onReceive(dev, packet(1, id, title, 0, 10));
        // Partial items live in a map stored on the connection under "key_musics_temp", keyed by
        // id.
        MusicItem item = ((Map<Integer, MusicItem>) dev.getAttribute("key_musics_temp")).get(id);
        assertFalse(item.isComplete());
        handler.onReceive(dev, packet(2, id, title, 10, 20));
        assertFalse(item.isComplete());
        handler.onReceive(dev, packet(4, id, title, 20, title.length));
        assertTrue(item.isComplete());
        assertEquals(id, item.getId());
        assertEquals("Highway Song", item.getTitle());

        // a complete track is written anew by its next packet (flag 5: first and last)
        byte[] other = "夜航".getBytes(StandardCharsets.UTF_16LE);
        // The test keeps the old MusicItem reference, so these asserts show the same object is
        // rewritten in place, not replaced.
        handler.onReceive(dev, packet(5, id, other, 0, other.length));
        assertTrue(item.isComplete());
        assertEquals("夜航", item.getTitle());

        // Four zero bytes appended, that is two UTF-16 NUL characters, under a new id 2.
        byte[] padded = Arrays.copyOf(other, other.length + 4);
        handler.onReceive(dev, packet(5, 2, padded, 0, padded.length));
        assertEquals("trailing NULs dropped", "夜航",
                ((Map<Integer, MusicItem>) dev.getAttribute("key_musics_temp")).get(2).getTitle());
    }
}
