/*
 * Robolectric tests that drive the app's BLE screens through their views against a simulated unit
 * reached through UnitLink, then check the shared BluetoothFacade singleton and the unit's own
 * state. Every screen comes through open(), which records its controller so tearDown can take each
 * one down before UnitLink.reset. Time moves only through UnitLink.idle, so each step idles long
 * enough for scans, connections and posted events to settle before it asserts. The last test
 * bypasses the screens and calls the facade's write methods directly to check the order in which
 * frames reach the unit.
 */
package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.device.BluetoothFacade;
import app.device.BluetoothService;
import app.device.DeviceConnection;
import app.protocol.ByteUtil;
import carevent.CarEventType;
import com.daimajia.swipe.SwipeLayout;
import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.BleScanActivity;
import com.wellarix.soundboxblecontrol_android.activity.MainActivity;
import host.UnitStandIn;
import testsupport.UnitLink;
import util.EventType;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The BLE jobs of issue 4, each as its user does it, and the write queue they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {

    /**
     * Controllers built by open(), in opening order, so tearDown can run each through pause, stop
     * and destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * getInstance returns one object shared by the screens and these assertions, so scan and
     * selection state set by a screen is read back here.
     */
    private final BluetoothFacade ble = BluetoothFacade.getInstance();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // job1 expects MainActivity to be scanning right after setup, which rests on these scan
        // permissions being granted first.
        shadowOf(app).grantPermissions(MainActivity.scanPermissions);
        // the user's finger: no list row is pre-selected as with a keypad
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Runs after every screen is destroyed, so no screen is still live when the link is reset.
        UnitLink.reset();
    }

    private <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the screen through create, start and resume; the 10 ms idle then runs
        // whatever the screen posted while starting before the test looks at it.
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        UnitLink.idle(10);
        return screen.get();
    }

    private static String text(View row, int id) {
        // The view under id must be a TextView, or the cast throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void job1_mainScreenSelectsTheConnectedUnitAndDimsTheLightPortal() {
        // The connected unit is the only one up, and a different address is selected with scanning
        // off; opening the main screen must both start a scan and leave the connected unit as the
        // last address.
        UnitStandIn unit = UnitLink.connect();
        ble.stopScan();
        ble.selectDevice("00:11:22:AB:CD:99");
        MainActivity main = open(MainActivity.class, null);
        assertTrue(ble.isScanning());
        assertEquals(unit.getAddress(), ble.getLastAddress());

        View light = main.findViewById(R.id.portal_light);
        // Function bit 16 drives the light portal: cleared dims it to alpha 0.5, set restores 1.
        // The 100 ms idle lets the unit's new flags reach the screen.
        unit.setFunctionBits(16, false);
        UnitLink.idle(100);
        assertEquals(0.5f, light.getAlpha(), 0f);
        unit.setFunctionBits(16, true);
        UnitLink.idle(100);
        assertEquals(1f, light.getAlpha(), 0f);
    }

    @Test
    public void job2_scanScreenListsAndPicksAUnitForTheMainScreen() {
        // install() rather than connect(): the unit is only advertising, so the scan screen lists
        // it with the device_dovered status.
        UnitStandIn unit = UnitStandIn.install(app);
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.portal_ble_search).performClick();
        // Robolectric only records the request, so the test opens the scan screen itself with that
        // intent; request code 1 is what the result is later matched against.
        IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, asked.requestCode);
        BleScanActivity scan = open(BleScanActivity.class, asked.intent);
        ListView list = scan.findViewById(R.id.list_dev);
        assertEquals(1, list.getChildCount());
        assertEquals(unit.getName(), text(list.getChildAt(0), R.id.dev_name));
        assertEquals(scan.getString(R.string.device_dovered), text(list.getChildAt(0), R.id.dev_status));

        // After SCAN_PERIOD_MS the scan has stopped on its own, and only the tap on ble_scan
        // starts it again.
        UnitLink.idle(BluetoothService.SCAN_PERIOD_MS);
        assertFalse(ble.isScanning());
        scan.findViewById(R.id.ble_scan).performClick();
        assertTrue("a tap on the wait view scans again", ble.isScanning());

        UnitLink.idle(10);
        // Tapping a row's container selects its unit, finishes the scan screen with result code 2,
        // and returns the address under the "idString" extra.
        list.getChildAt(0).findViewById(R.id.dev_container).performClick();
        assertEquals(unit.getAddress(), ble.getLastAddress());
        assertTrue(scan.isFinishing());
        assertEquals(2, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(unit.getAddress(), result.getStringExtra("idString"));

        // Captures the events posted while the main screen handles the result.
        UnitLink.Events events = new UnitLink.Events();
        shadowOf(main).receiveResult(asked.intent, 2, result);
        UnitLink.idle(100);
        events.close();
        assertEquals(unit.getAddress(), ble.getLastAddress());
        assertTrue(unit.isConnected());
        // indexOf gives -1 if BLE_UPDATE_DEVICE_INFO was never posted, and get(-1) then throws, so
        // a missing event fails the test. The message's obj carries the unit's address.
        Message info = events.got.get(events.codes().indexOf(BleCommand.BLE_UPDATE_DEVICE_INFO.toNumber()));
        assertEquals(unit.getAddress(), info.obj);

        // An idString that matches no known unit gives the device_invalid toast.
        shadowOf(main).receiveResult(asked.intent, 2, new Intent().putExtra("idString", "no such unit"));
        assertEquals(main.getString(R.string.device_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job3_swipedRowDeletesItsUnit() {
        UnitStandIn unit = UnitLink.connect();
        BleScanActivity scan = open(BleScanActivity.class, null);
        ListView list = scan.findViewById(R.id.list_dev);
        SwipeLayout row = (SwipeLayout) list.getChildAt(0);

        // the finger drags the row from its right end to the left
        long down = SystemClock.uptimeMillis();
        // The drag starts 10 px inside the list's right edge, halfway down the row; ten moves of
        // 40 px, 10 ms apart, carry it 400 px left, and the finger lifts there at 120 ms.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    x - step * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
        UnitLink.idle(300);
        // The 300 ms idle lets the swipe settle before the row's status is read.
        assertEquals(SwipeLayout.Status.Open, row.getOpenStatus());

        // a long press on the row opens it too
        list.getChildAt(0).findViewById(R.id.dev_container).performLongClick();
        UnitLink.idle(100);
        // The long press also opens the row, which the test observes as the container turning
        // INVISIBLE.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.dev_container).getVisibility());

        // once the screen's scan is over, nothing finds the advertising unit again
        UnitLink.idle(BluetoothService.SCAN_PERIOD_MS);
        list.getChildAt(0).findViewById(R.id.delete_right).performClick();
        UnitLink.idle(1000);
        // The delete tap makes the facade forget the unit, disconnects it, and empties both the
        // adapter and the list's child views.
        assertNull(ble.getDevice(unit.getAddress()));
        assertFalse(unit.isConnected());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void job4_everyParsedUnitFrameReachesTheScreensAsItsEvent() {
        UnitStandIn unit = UnitLink.connect();
        UnitLink.Events events = new UnitLink.Events();
        // Each row pairs a frame the unit sends with the event code the app must post for it; the
        // expected codes come from EventType or CarEventType.
        Object[][] frames = {
                {ByteUtil.frame(0x05, 0x10, 0, 0, 0, 2, 30, 12, 0, 1), EventType.AB_MAIN_SUPPORTED_FUNCTION},
                {ByteUtil.frame(0x06, 0x05, 4), EventType.AB_MAIN_TO_TFCARD},
                {ByteUtil.frame(0x07, 0x00, 2, 5), CarEventType.CAR_EQ_REFRESH_INFO},
                {ByteUtil.frame(0x07, 0x00, 7, 1), CarEventType.CAR_ACC_OFF},
                {ByteUtil.frame(0x07, 0x01, 12, 1, 2, 0, 0, 3, 1, 0), CarEventType.CAR_LOUD_STATE},
                {ByteUtil.frame(0x08, 0x01, 3), EventType.AB_FM_REFRESH_RADIOINFO},
                {ByteUtil.frame(0x08, 0x02, 0x16, 0x26), EventType.AB_FM_REFRESH_RADIOINFO},
                {ByteUtil.frame(0x08, 0x03, 1), EventType.AB_FM_REFRESH_SCAN_STATUS},
                {ByteUtil.frame(0x08, 0x04, 0, 0x2e, 0x22, 0x30, 0x2a), EventType.AB_FM_REFRESH_RADIOINFO},
                {ByteUtil.frame(0x08, 0x05, 0x16, 0x26, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), EventType.AB_FM_REFRESH_RADIOS},
                {ByteUtil.frame(0x08, 0x06, 0, 1, 0x16, 0x26), CarEventType.CAR_RADIO_REFRESH_INFO},
                {ByteUtil.frame(0x09, 0x00, 5, 3, 1, 0, 'A', 0), EventType.AB_REFRESH_MUSICS},
                {ByteUtil.frame(0x09, 0x02, 1, 0, 5, 0, 9, 0, 200, 0, 1, 0), EventType.AB_REFRESH_MUSIC_INFO},
                {ByteUtil.frame(0x09, 0x03, 2, 0, 0), EventType.AB_REFRESH_MUSIC_PLAYBACK},
                {ByteUtil.frame(0x09, 0x04, 1), EventType.AB_REFRESH_MUSIC_PLAYMODE},
                {ByteUtil.frame(0x09, 0x05, 2, 0), EventType.AB_REFRESH_MUSIC_INFO_PLAYINDEX},
                {ByteUtil.frame(0x09, 0x06, 9, 0, 200, 0, 2, 0), EventType.AB_REFRESH_MUSIC_INFO_1},
                {ByteUtil.frame(0x0A, 0x00, 1), EventType.AB_RECORD_STATUS},
                {ByteUtil.frame(0x0A, 0x01, 5, 0, 0, 0), EventType.AB_RECORD_TIME},
                {ByteUtil.frame(0x0A, 0x02, 1), EventType.AB_RECORD_PLAY_STATUS},
                {ByteUtil.frame(0x0A, 0x03, 5, 0, 0, 0), EventType.AB_RECORD_PLAY_TIME},
                {ByteUtil.frame(0x0B, 0x00, 2, 1), EventType.AB_AUX_PLAY_AND_RECORD_STATUS},
                {ByteUtil.frame(0x0C, 0x01, 1, 18, 0, 23, 0), EventType.AB_REFRESH_TIMER_INFO},
                {ByteUtil.frame(0x0C, 0x02, 1, 7, 30, 8, 0), EventType.AB_REFRESH_TIMER_INFO},
                {ByteUtil.frame(0x0C, 0x03, 1, 7, 0), EventType.AB_REFRESH_TIMER_INFO},
                {ByteUtil.frame(0x0C, 0x05, 1, 7, 30), EventType.AB_REFRESH_TIMER_INFO},
                {ByteUtil.frame(0x0C, 0x04, 1, 8, 0), EventType.AB_REFRESH_TIMER_INFO},
                {ByteUtil.frame(0x0D, 0x00, 2), EventType.AB_REFRESH_LIGHT_INFO},
        };
        for (Object[] row : frames) {
            byte[] frame = (byte[]) row[0];
            // The expected event is one of two enum types, both with toNumber; any other type in
            // the table would throw ClassCastException here.
            int code = row[1] instanceof EventType ? ((EventType) row[1]).toNumber() : ((CarEventType) row[1]).toNumber();
            // Failure message: the expected event and the frame's first four bytes.
            String name = row[1] + " " + Arrays.toString(Arrays.copyOf(frame, 4));
            // Cleared before each push, so only events caused by this frame are counted.
            events.got.clear();
            unit.push(frame);
            UnitLink.idle(200);
            assertTrue(name, events.codes().contains(code));
            events.got.clear();
            // The same frame cut to its first four bytes must produce no event from the frame
            // table.
            unit.push(Arrays.copyOf(frame, 4));
            UnitLink.idle(50);
            List<Integer> codes = events.codes();
            // Codes at or above the first BleCommand's number count as scan events and are
            // dropped; this relies on every BleCommand code lying above the EventType and
            // CarEventType codes in the table.
            codes.removeIf(c -> c >= BleCommand.values()[0].toNumber()); // the scan's own events
            assertEquals("short: " + name, 0, codes.size());
        }
        events.close();
    }

    @Test
    public void writeQueueKeepsOneWriteInFlight() {
        UnitStandIn unit = UnitLink.connect();
        DeviceConnection dev = UnitLink.device();
        unit.clearLog();
        byte[] a = ByteUtil.setVolume(1);
        byte[] b = ByteUtil.setVolume(2);
        byte[] c = ByteUtil.setVolume(3);
        // Two frames are queued and one is written directly. Right after the calls only a has
        // reached the unit and the connection is busy; after the idle the order is a, c, b, so the
        // direct write goes next once a completes, ahead of queued b.
        ble.queueCommand(dev, a);
        ble.queueCommand(dev, b);
        ble.writeCharacteristic(dev, c);
        assertTrue(dev.isBusy());
        assertEquals("one write in flight", 1, unit.commands().size());
        UnitLink.idle(10);
        List<byte[]> sent = unit.commands();
        assertEquals(3, sent.size());
        assertArrayEquals(a, sent.get(0));
        assertArrayEquals("send-now goes ahead of the queued", c, sent.get(1));
        assertArrayEquals(b, sent.get(2));
        // b is applied last, so the unit ends at volume 2, not 3.
        assertEquals(2, unit.state().getVolume());
    }
}
