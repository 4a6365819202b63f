/*
 * Static helpers the BLE tests share: idle advances the paused main looper, connect links a
 * UnitStandIn into BluetoothFacade with no screen at all, device finds the connection to the
 * current unit, reset clears the singletons, and Events records what the app posts on the default
 * EventBus.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import app.device.BluetoothFacade;
import app.device.DeviceConnection;
import app.protocol.CarDataHandler;
import de.greenrobot.event.EventBus;
import host.UnitStandIn;
import player.PlaybackController;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test setup shared by the BLE tests: the unit stand-in linked through the app's own BLE layer. */
public final class UnitLink {

    private UnitLink() {
    }

    public static void idle(long ms) {
        // Runs every task due within ms on the looper's clock; later ones stay queued, and idle(0)
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Installs the unit, lets the app scan for it, selects it and waits past the app's first queries. */
    public static UnitStandIn connect() {
        Application app = RuntimeEnvironment.getApplication();
        UnitStandIn unit = UnitStandIn.install(app);
        BluetoothFacade ble = BluetoothFacade.getInstance();
        ble.connectDevice(app, new CarDataHandler());
        ble.startScan();
        idle(10);
        ble.selectDevice(unit.getAddress());
        idle(3000);
        return unit;
    }

    public static DeviceConnection device() {
        return BluetoothFacade.getInstance().getDevice(UnitStandIn.current().getAddress());
    }

    /** The singletons keep state across tests in one JVM. */
    public static void reset() {
        BluetoothFacade.getInstance().clear();
        PlaybackController.getInstance().release();
    }

    /** Registered on the event bus as a screen is: keeps every event it gets. */
    public static class Events {
        public final List<Message> got = new ArrayList<>();

        public Events() {
            EventBus.getDefault().register(this);
        }

        public void onEventMainThread(Message msg) {
            // Message.obtain(msg) stores a copy, so the list doesn't hold the very object that was
            // posted.
            got.add(Message.obtain(msg));
        }

        public List<Integer> codes() {
            List<Integer> codes = new ArrayList<>();
            for (Message m : got) {
                codes.add(m.what);
            }
            return codes;
        }

        /**
         * Must be called: the default bus is process-wide, so an instance left registered would
         * keep collecting events in later tests.
         */
        public void close() {
            EventBus.getDefault().unregister(this);
        }
    }
}
