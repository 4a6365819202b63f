package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.device.BluetoothService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the car-audio unit, a device these machines lack. It runs on Robolectric's
 * Bluetooth shadows: it advertises the service BluetoothService looks for (a scan result the
 * shadow scanner hands to every scan as it starts, and again at every interval while it holds no
 * link), accepts the GATT connection and exposes the notify and write characteristics, reads
 * every command the app writes (ByteUtil's frames), keeps its own state (UnitState) and answers
 * with 0xAB frames computed from that state, delivered as notifications through the GATT shadow's
 * callback. Answers go out on the main looper, as a real unit answers later than the write.
 */
public class UnitStandIn {

    public static final String DEFAULT_ADDRESS = "00:11:22:AB:CD:01";
    public static final String DEFAULT_NAME = "CarAudio-01";
    /** One second of the unit's clock (track position, recording time). */
    public static final long TICK_MS = 1000;
    /** A real unit answers a connection interval or so after the write. */
    public static final long ANSWER_MS = 30;
    /** Time between two stations found by a radio scan. */
    public static final long RADIO_SCAN_STEP_MS = 200;
    /** The advertising interval (real units: 100 ms to 1 s). */
    public static final long ADVERTISE_MS = 500;

    private static UnitStandIn current;

    private final String address;
    private final String name;
    private final UnitState state = new UnitState();
    private final List<byte[]> commands = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothDevice device;
    private ScanResult advertisement;
    private ShadowBluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean notifying;
    private boolean accepting = true;
    private boolean ticking;
    private boolean scanStepping;

    public UnitStandIn(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** Installs the default unit for the given application and returns it. */
    public static UnitStandIn install(Context app) {
        current = new UnitStandIn(DEFAULT_ADDRESS, DEFAULT_NAME).plugIn(app);
        return current;
    }

    /** Installs the default unit for Robolectric's application. */
    public static UnitStandIn install() {
        return install(RuntimeEnvironment.getApplication());
    }

    /** The unit the last install() put in place (null before). */
    public static UnitStandIn current() {
        return current;
    }

    /**
     * Turns Bluetooth on, creates this unit's BluetoothDevice and makes it found by every scan
     * (those running now and those started later). For a second unit: new UnitStandIn(..).plugIn(app).
     */
    public UnitStandIn plugIn(Context app) {
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
        // The RSSI is fixed at -55 here, and the timestamp is taken once here. Every result this
        // unit reports therefore carries the same signal strength and receive time, unlike a real
        // scan, where Android measures both anew for each advertising packet it receives.
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), -55,
                SystemClock.elapsedRealtimeNanos());
        scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(advertisement);
        advertise.run();
        return this;
    }

    /** With no link, the unit advertises at every interval: each running scan that matches finds it. */
    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            boolean linked = gatt != null && shadowOf(gatt).isConnected();
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                ScanCallback callback = scan.scanCallback();
                if (!linked && callback != null && matches(scan.scanFilters())) {
                    // Every match is reported with CALLBACK_TYPE_ALL_MATCHES at each interval,
                    // whatever callback type or report delay the scan's ScanSettings asked for.
                    // Android does otherwise: a first-match scan reports a device once rather than
                    // at every interval, and a scan with a report delay delivers its results in
                    // batches.
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                }
            }
            handler.postDelayed(this, ADVERTISE_MS);
        }
    };

    private boolean matches(List<ScanFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(advertisement)) {
                return true;
            }
        }
        return false;
    }

    /** Flags, the complete 128-bit service list (SERVICE_UUID) and the complete local name. */
    private byte[] advertisingData() {
        UUID uuid = BluetoothService.SERVICE_UUID;
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        buffer.put((byte) 17).put((byte) 0x07);
        buffer.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        buffer.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return buffer.array();
    }

    // ---------------------------------------------------------------- the GATT server side

    private void accept(final BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(BluetoothService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothService.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothService.CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);

        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new Tap(shadowGatt.getGattCallback()));

        stopClock();
        gatt = newGatt;
        notifyCharacteristic = notify;
        writeCharacteristic = write;
        notifying = false;
        if (accepting) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == newGatt && !shadowGatt.isClosed()) {
                        shadowGatt.notifyConnection(address);
                    }
                }
            });
        }
    }

    /** Sits between the shadow and the app's callback: sees what the app writes, passes everything on. */
    private class Tap extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Tap(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g == gatt && newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying = false;
                stopClock();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g == gatt && BluetoothService.CCC_UUID.equals(descriptor.getUuid())) {
                notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (g == gatt && characteristic == writeCharacteristic && characteristic.getValue() != null) {
                received(characteristic.getValue().clone());
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(g, characteristic, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    private void received(byte[] command) {
        commands.add(command);
        sendAll(state.handle(command));
        startClock();
    }

    private void sendAll(List<byte[]> answers) {
        for (final byte[] frame : answers) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyApp(frame);
                }
            }, ANSWER_MS);
        }
    }

    /** One notification, when the app has a link with notifications on. */
    private void notifyApp(byte[] frame) {
        if (!isConnected()) {
            return;
        }
        frames.add(frame);
        notifyCharacteristic.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, frame.clone());
    }

    // ---------------------------------------------------------------- the unit's clock

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            ticking = false;
            if (isConnected() && state.running()) {
                sendAll(state.tick());
                startClock();
            }
        }
    };

    private final Runnable scanStep = new Runnable() {
        @Override
        public void run() {
            scanStepping = false;
            if (isConnected() && state.isRadioScanning()) {
                sendAll(state.radioScanStep());
                startClock();
            }
        }
    };

    private void startClock() {
        if (!ticking && isConnected() && state.running()) {
            ticking = true;
            handler.postDelayed(tick, TICK_MS);
        }
        if (!scanStepping && isConnected() && state.isRadioScanning()) {
            scanStepping = true;
            handler.postDelayed(scanStep, RADIO_SCAN_STEP_MS);
        }
    }

    private void stopClock() {
        handler.removeCallbacks(tick);
        handler.removeCallbacks(scanStep);
        ticking = false;
        scanStepping = false;
    }

    // ---------------------------------------------------------------- API for the host runner and tests

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The unit's state (read it; change it through the setters below or the app's commands). */
    public UnitState state() {
        return state;
    }

    /** True while the app holds a link with notifications on. */
    public boolean isConnected() {
        return gatt != null && notifying && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** Whether the unit accepts the next GATT connections (default true). */
    public void setAcceptConnections(boolean accept) {
        accepting = accept;
    }

    /** The unit drops the link (as when switched off). */
    public void disconnect() {
        if (gatt != null && shadowOf(gatt).isConnected()) {
            notifying = false;
            stopClock();
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /** Sets the supported-function mask and reports it (0x05 info frame) when connected. */
    public void setFunctions(int mask) {
        state.functions = mask;
        push(state.info());
    }

    /** Sets or clears function bits (e.g. 16: light) and reports the mask. */
    public void setFunctionBits(int bits, boolean on) {
        setFunctions(on ? state.functions | bits : state.functions & ~bits);
    }

    public void setUDiskPresent(boolean present) {
        state.uDisk = present;
        push(state.media());
    }

    public void setTfCardPresent(boolean present) {
        state.tfCard = present;
        push(state.media());
    }

    public void setAuxPresent(boolean present) {
        state.aux = present;
        push(state.media());
    }

    /** Replaces the tracks of the U disk (usbMode) or the TF card (tfCardMode); lengths in seconds. */
    public void setTracks(int storageMode, String[] titles, int[] seconds) {
        List<UnitState.Track> tracks = storageMode == app.protocol.ByteUtil.tfCardMode() ? state.tfTracks : state.uDiskTracks;
        tracks.clear();
        for (int i = 0; i < titles.length; i++) {
            tracks.add(new UnitState.Track(titles[i], seconds[i]));
        }
        state.trackIndex = 1;
        state.position = 0;
    }

    /** Reports the whole state now, as after the app's init command. */
    public void pushState() {
        sendAll(state.everything());
    }

    /** Sends one frame as a notification (after the frames already queued). */
    public void push(byte[] frame) {
        sendAll(java.util.Collections.singletonList(frame));
    }

    /** Every command the app wrote, oldest first. */
    public List<byte[]> commands() {
        return new ArrayList<>(commands);
    }

    public byte[] lastCommand() {
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    /** Every frame the unit notified, oldest first. */
    public List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    public byte[] lastFrame() {
        return frames.isEmpty() ? null : frames.get(frames.size() - 1);
    }

    public void clearLog() {
        commands.clear();
        frames.clear();
    }
}
