/*
 * Finds the units over BLE, links to the one picked and carries bytes both ways, all from one
 * shared instance. connectDevice must run first: it sets the context, the handler callback and the
 * adapter that scanning and connecting need. Scan results go through onFound into the devices map,
 * keyed by address. selectDevice starts a GATT link, and each GATT callback is posted to the main
 * handler, moving on through onConnectionState, onServices and the CCC descriptor write to
 * onLinkReady. Outgoing bytes pass through a per-address queue that pump drains one write at a
 * time, and drop resets a unit whenever its link ends.
 */
package app.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import ble.BleCommand;
import ble.BleEventDispatcher;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The BLE link to the units: scans with BluetoothLeScanner, keeps a DeviceConnection per unit
 * found, connects the selected unit's GATT, turns its notifications on and hands every
 * notification to the ScanCallback. Writes to a unit go one at a time through its queue.
 * Everything runs on the main thread (GATT callbacks are posted there).
 */
@SuppressLint({ "MissingPermission", "NewApi" })
public class BluetoothService
{
    // SERVICE_UUID is both the scan filter and the service looked up after discovery; a unit
    // lacking NOTIFY_UUID or WRITE_UUID inside it is disconnected.
    public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    // The standard Client Characteristic Configuration descriptor; writing
    // ENABLE_NOTIFICATION_VALUE to it is what makes the unit start sending notifications.
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** How long one scan runs. */
    public static final long SCAN_PERIOD_MS = 10 * 1000;
    /** How long a write may go unanswered before the queue moves on (DeviceConnection's busy limit). */
    private static final long WRITE_TIMEOUT_MS = 1000;

    /** What the service reports to the app's protocol handler. */
    public interface ScanCallback
    {
        /** Name prefix of the units to list ("" for any). */
        String getDeviceType();

        /**
         * Runs on the main thread with a private copy of the notification bytes, or an empty array
         * when the stack gave none.
         */
        void onReceive(DeviceConnection device, byte[] data);

        /**
         * Called by onLinkReady just before onConnected, once per link.
         */
        void ensureName(DeviceConnection device);

        /**
         * Called by drop each time a link ends; with no callback set, drop posts
         * BLE_UPDATE_DEVICE_LIST instead.
         */
        void onDeviceReset(DeviceConnection device);

        void onConnected(DeviceConnection device);
    }

    // Created lazily by getInstance and then shared for the life of the process.
    private static BluetoothService instance = null;

    // Every GATT callback, scan timeout and write timeout is posted through this main-looper
    // handler, so the maps and flags below are only touched on the main thread.
    private Handler handler;
    private Context context;
    private ScanCallback callback;
    private BluetoothAdapter adapter;
    // Keyed by Bluetooth address; the LinkedHashMap keeps the order units were first found, which
    // getDevices preserves.
    private final LinkedHashMap<String, DeviceConnection> devices = new LinkedHashMap<>();
    // Pending writes per address; removed whenever a link ends, so bytes queued for an old link
    // are never sent on a new one.
    private final HashMap<String, ArrayDeque<byte[]>> queues = new HashMap<>();
    // The selected unit: release spares it and refresh marks it active.
    private String lastAddress;
    // True from startScan until stopScan, the scan timeout, a scan failure or a failed start.
    private boolean scanning = false;

    private BluetoothService() {
    }

    // The lock only guards the lazy creation; no other method is synchronized, which relies on
    // main-thread use.
    public static synchronized BluetoothService getInstance()
    {
        if (instance == null)
        {
            instance = new BluetoothService();
        }
        return instance;
    }

    private Handler getHandler()
    {
        // Rebuilt when missing or bound to another looper, so posts always land on the main
        // thread.
        if (handler == null || handler.getLooper() != Looper.getMainLooper())
        {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Takes the adapter from the context's BluetoothManager and the handler that gets the units'
     * data. True when Bluetooth is on.
     */
    public boolean connectDevice(Context context, ScanCallback callback)
    {
        // The application context is kept because it lives as long as this singleton; when
        // getApplicationContext gives null the given context is used as is.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.callback = callback;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter newAdapter = manager != null ? manager.getAdapter() : null;
        // A first call (adapter still null) or the same adapter keeps all state; only a different
        // adapter object resets it.
        if (adapter != null && newAdapter != adapter)
        {
            // another Bluetooth stack: the units, links and scan of the old one are gone
            getHandler().removeCallbacks(scanTimeout);
            scanning = false;
            devices.clear();
            queues.clear();
            lastAddress = null;
        }
        adapter = newAdapter;
        // False when there is no manager, no adapter or Bluetooth is off; context and callback are
        // still stored, so a later call can succeed.
        return adapter != null && adapter.isEnabled();
    }

    public List<DeviceConnection> getDevices()
    {
        // A copy, so callers can iterate while callbacks change the map.
        return new ArrayList<>(devices.values());
    }

    public List<DeviceConnection> getConnectedDevices()
    {
        List<DeviceConnection> connected = new ArrayList<>();
        for (DeviceConnection dev : devices.values())
        {
            // Only fully set-up links count; units still connecting are left out.
            if (dev.getState() == DeviceConnection.ConnectionState.connected)
            {
                connected.add(dev);
            }
        }
        return connected;
    }

    public DeviceConnection getDevice(String address)
    {
        // A null address yields null, so getDevice(lastAddress) before any selection is safe to
        // test.
        return address == null ? null : devices.get(address);
    }

    public String getLastAddress()
    {
        return lastAddress;
    }

    public boolean isScanning()
    {
        return scanning;
    }

    // ---- scan ----

    private BluetoothLeScanner scanner()
    {
        // A null scanner is how startScan, stopScan and resetScan learn that Bluetooth is off.
        if (adapter == null || !adapter.isEnabled())
        {
            return null;
        }
        return adapter.getBluetoothLeScanner();
    }

    // Posted by startScan; every path that ends a scan removes it first, so an old timeout cannot
    // cut a later scan short.
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    // Single and batch results both go through onFound.
    private final android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onFound(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onFound(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // BLE_SCAN_END is posted only when a scan was still marked running, so the end event
            // is not sent twice.
            getHandler().removeCallbacks(scanTimeout);
            if (scanning) {
                scanning = false;
                BleEventDispatcher.post(BleCommand.BLE_SCAN_END.toNumber());
            }
        }
    };

    /** Scans for SCAN_PERIOD_MS for units advertising SERVICE_UUID; a running scan gets a new full period. */
    public void startScan()
    {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null)
        {
            // Bluetooth is off: no scan runs
            scanning = false;
            BleEventDispatcher.post(BleCommand.BLE_SCAN_END.toNumber());
            return;
        }
        // Restarts the period: a call at 0 s and another at 4 s leave one timeout that ends the
        // scan at 14 s, while BLE_SCAN_START is posted both times and the scanner is started only
        // once.
        getHandler().removeCallbacks(scanTimeout);
        BleEventDispatcher.post(BleCommand.BLE_SCAN_START.toNumber());
        if (!scanning)
        {
            scanning = true;
            // On failure startLeScan has already cleared scanning and posted BLE_SCAN_END, so no
            // timeout is armed.
            if (!startLeScan(scanner))
            {
                return;
            }
        }
        getHandler().postDelayed(scanTimeout, SCAN_PERIOD_MS);
    }

    private boolean startLeScan(BluetoothLeScanner scanner)
    {
        // Only units advertising SERVICE_UUID reach onFound; the name filter is applied there.
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build());
        // Low-latency mode scans continuously, trading battery for faster discovery during the
        // bounded period.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try
        {
            scanner.startScan(filters, settings, leScanCallback);
            return true;
        }
        catch (RuntimeException e)
        {
            // no scan permission, or Bluetooth went off
            scanning = false;
            BleEventDispatcher.post(BleCommand.BLE_SCAN_END.toNumber());
            return false;
        }
    }

    public void stopScan()
    {
        // Removed even when no scan runs, so a pending timeout never fires later.
        getHandler().removeCallbacks(scanTimeout);
        if (!scanning)
        {
            return;
        }
        scanning = false;
        // When Bluetooth went off meanwhile the scanner is null, yet the flag is still cleared and
        // BLE_SCAN_END still posted.
        BluetoothLeScanner scanner = scanner();
        if (scanner != null)
        {
            try
            {
                // Exceptions are ignored: the scan may already be gone with the adapter.
                scanner.stopScan(leScanCallback);
            }
            catch (RuntimeException ignored)
            {
            }
        }
        BleEventDispatcher.post(BleCommand.BLE_SCAN_END.toNumber());
    }

    private void onFound(ScanResult result)
    {
        BluetoothDevice device = result.getDevice();
        if (device == null)
        {
            return;
        }
        String name = device.getName();
        // Falls back to the advertised name when the system has none cached for the device.
        if (name == null && result.getScanRecord() != null)
        {
            name = result.getScanRecord().getDeviceName();
        }
        String type = callback != null ? callback.getDeviceType() : null;
        // With type "XY", a unit named "XY-12" passes, while "AB-1" and an unnamed unit are
        // skipped; an empty or null type lets every unit through.
        if (type != null && !type.isEmpty() && (name == null || !name.startsWith(type)))
        {
            return;
        }
        // Repeated advertisements reuse the entry found by address instead of adding duplicates.
        DeviceConnection dev = devices.get(device.getAddress());
        boolean changed = false;
        if (dev == null)
        {
            dev = new DeviceConnection();
            devices.put(device.getAddress(), dev);
            changed = true;
        }
        // A unit with a GATT (connecting or connected) keeps its state; only unlinked units are
        // rebound to the fresh BluetoothDevice and marked dovered.
        if (dev.getGatt() == null)
        {
            dev.bindDevice(device);
            // A name already set is never replaced by the advertised one.
            if (dev.getName() == null)
            {
                dev.setName(name);
            }
            // Counts as a change when the state moves to dovered from another state, for example
            // from disconnect after drop.
            changed |= dev.getState() != DeviceConnection.ConnectionState.dovered;
            dev.setState(DeviceConnection.ConnectionState.dovered);
        }
        // Updated on every advertisement, even when nothing else changed.
        dev.setLastActiveTime(System.currentTimeMillis());
        // The list event is posted only for a new unit or a state change, so a steady stream of
        // advertisements does not flood listeners.
        if (changed)
        {
            BleEventDispatcher.post(BleCommand.BLE_UPDATE_DEVICE_LIST.toNumber());
        }
    }

    /**
     * Drops the units found so far that hold no link (neither connected nor connecting) and, when
     * a scan runs, starts it over, so the list is rebuilt from the units still in range.
     */
    public void resetScan()
    {
        Iterator<DeviceConnection> it = devices.values().iterator();
        while (it.hasNext())
        {
            DeviceConnection dev = it.next();
            if (dev.getGatt() == null)
            {
                // The write queue goes with the unit so no stale bytes survive for that address.
                queues.remove(dev.getAddress());
                it.remove();
            }
        }
        BluetoothLeScanner scanner = scanner();
        // Only a running scan is restarted; scanTimeout is left alone, so the restarted scan still
        // ends when the current period runs out.
        if (scanning && scanner != null)
        {
            try
            {
                scanner.stopScan(leScanCallback);
            }
            catch (RuntimeException ignored)
            {
            }
            // The result is ignored: on failure startLeScan clears scanning and posts
            // BLE_SCAN_END, and the pending timeout then finds nothing to stop.
            startLeScan(scanner);
        }
        // Posted even when nothing was removed, so the list is always redrawn.
        BleEventDispatcher.post(BleCommand.BLE_UPDATE_DEVICE_LIST.toNumber());
    }

    /**
     * Lets go of what is held for units other than the selected one that are not connected: a
     * connection attempt still pending is closed, and a unit not seen for DeviceConnection's
     * timeout (state disable) leaves the list. The scan is left running.
     */
    public void release()
    {
        boolean changed = false;
        Iterator<DeviceConnection> it = devices.values().iterator();
        while (it.hasNext())
        {
            DeviceConnection dev = it.next();
            // Units without an address, the selected unit and connected units are never touched
            // here.
            if (dev.getAddress() == null || dev.getAddress().equals(lastAddress)
                    || dev.getState() == DeviceConnection.ConnectionState.connected)
            {
                continue;
            }
            // A GATT on a unit that is not connected is a connection attempt still pending.
            BluetoothGatt gatt = dev.getGatt();
            if (gatt != null)
            {
                // Cleared before close so late callbacks for this GATT fail deviceOf's identity
                // check and are ignored.
                dev.setGatt(null);
                gatt.close();
                queues.remove(dev.getAddress());
                dev.setState(DeviceConnection.ConnectionState.dovered);
                changed = true;
            }
            // A unit just reset to dovered above is not removed in the same pass.
            if (dev.getState() == DeviceConnection.ConnectionState.disable)
            {
                it.remove();
                changed = true;
            }
        }
        if (changed)
        {
            BleEventDispatcher.post(BleCommand.BLE_UPDATE_DEVICE_LIST.toNumber());
        }
    }

    // ---- selection and links ----

    /** Remembers the unit as the last address and connects its GATT unless a link is already up or under way. */
    public void selectDevice(String address)
    {
        // Stored before the checks, so even when no link starts this unit is still spared by
        // release and used by refresh.
        lastAddress = address;
        DeviceConnection dev = getDevice(address);
        // Nothing happens for an unknown unit, one without a BluetoothDevice, one already linking
        // or linked, or before connectDevice set a context.
        if (dev == null || dev.getDevice() == null || dev.getGatt() != null || context == null)
        {
            return;
        }
        // The state stays connecting through service discovery and becomes connected only in
        // onLinkReady.
        dev.setState(DeviceConnection.ConnectionState.connecting);
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // autoConnect false makes a direct attempt; TRANSPORT_LE, available from API 23, keeps
            // a dual-mode unit on LE.
            gatt = dev.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        else
        {
            gatt = dev.getDevice().connectGatt(context, false, gattCallback);
        }
        // A null GATT leaves getGatt() null and the state disconnect, so selectDevice can be
        // called again to retry.
        dev.setGatt(gatt);
        if (gatt == null)
        {
            dev.setState(DeviceConnection.ConnectionState.disconnect);
        }
        BleEventDispatcher.post(BleCommand.BLE_UPDATE_DEVICE_LIST.toNumber());
    }

    /** Marks the selected unit active now: it is streaming data (CarDataHandler calls this per track packet). */
    public void refresh()
    {
        // Does nothing when no unit is selected or the selected one has been removed.
        DeviceConnection dev = getDevice(lastAddress);
        if (dev != null)
        {
            dev.setLastActiveTime(System.currentTimeMillis());
        }
    }

    /** Forgets the cached unit data (attributes) of a unit that is not connected; a link under way goes on. */
    public void forgetDevice(String address)
    {
        DeviceConnection dev = getDevice(address);
        // Clears attributes in every state but connected, including connecting.
        if (dev != null && dev.getState() != DeviceConnection.ConnectionState.connected)
        {
            dev.getAttributes().clear();
        }
    }

    /** Disconnects the unit and takes it off the list. */
    public void removeDevice(String address)
    {
        DeviceConnection dev = address == null ? null : devices.remove(address);
        queues.remove(address);
        if (dev != null)
        {
            BluetoothGatt gatt = dev.getGatt();
            // Cleared before disconnecting so callbacks arriving later are dropped by deviceOf;
            // unlike drop, no onDeviceReset is sent.
            dev.setGatt(null);
            dev.setState(DeviceConnection.ConnectionState.disconnect);
            if (gatt != null)
            {
                gatt.disconnect();
                gatt.close();
            }
        }
    }

    /** Closes every link; the units stay listed as disconnected. */
    public void closeAll()
    {
        // Iterates a copy, so changes to the list made while dropping cannot disturb the loop.
        for (DeviceConnection dev : new ArrayList<>(devices.values()))
        {
            BluetoothGatt gatt = dev.getGatt();
            if (gatt != null)
            {
                // Each linked unit is disconnected, then drop closes it, resets its fields and
                // reports it through onDeviceReset.
                gatt.disconnect();
                drop(dev);
            }
        }
    }

    /** Stops the scan, closes every link and forgets all units and the selection. */
    public void clear()
    {
        // The scan is stopped first; otherwise further results would keep refilling the list after
        // it is cleared.
        stopScan();
        closeAll();
        devices.clear();
        queues.clear();
        lastAddress = null;
    }

    private DeviceConnection deviceOf(BluetoothGatt gatt)
    {
        BluetoothDevice device = gatt.getDevice();
        DeviceConnection dev = device == null ? null : devices.get(device.getAddress());
        // The GATT must be the very one stored on the unit; callbacks from a GATT already closed
        // or replaced yield null.
        return dev != null && dev.getGatt() == gatt ? dev : null;
    }

    /** The unit's link is gone. */
    private void drop(DeviceConnection dev)
    {
        BluetoothGatt gatt = dev.getGatt();
        // Cleared before close so callbacks still in flight for this GATT fail deviceOf.
        dev.setGatt(null);
        if (gatt != null)
        {
            gatt.close();
        }
        queues.remove(dev.getAddress());
        // Busy is cleared so the next link starts with an idle write pump.
        dev.setBusy(false);
        dev.setNotifyCharacteristic(null);
        dev.setWriteCharacteristic(null);
        dev.setState(DeviceConnection.ConnectionState.disconnect);
        // The time the link ended, kept as the unit's last activity.
        dev.setLastActiveTime(System.currentTimeMillis());
        if (callback != null)
        {
            callback.onDeviceReset(dev);
        }
        else
        {
            BleEventDispatcher.post(BleCommand.BLE_UPDATE_DEVICE_LIST.toNumber());
        }
    }

    private void onConnectionState(BluetoothGatt gatt, int status, int newState)
    {
        // A callback for a GATT no unit holds any more is closed to free the stack's client.
        DeviceConnection dev = deviceOf(gatt);
        if (dev == null)
        {
            gatt.close();
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
        {
            // A refused discovery ends the link at once, because onServices would never run.
            if (!gatt.discoverServices())
            {
                gatt.disconnect();
                drop(dev);
            }
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS)
        {
            // Any non-success status, even with STATE_CONNECTED, or any disconnect ends the link.
            drop(dev);
        }
    }

    private void onServices(BluetoothGatt gatt, int status)
    {
        DeviceConnection dev = deviceOf(gatt);
        if (dev == null)
        {
            return;
        }
        // A failed discovery is treated like a missing service, so the link is dropped below.
        BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(SERVICE_UUID) : null;
        BluetoothGattCharacteristic notify = service != null ? service.getCharacteristic(NOTIFY_UUID) : null;
        BluetoothGattCharacteristic write = service != null ? service.getCharacteristic(WRITE_UUID) : null;
        if (notify == null || write == null)
        {
            // not one of our units
            gatt.disconnect();
            drop(dev);
            return;
        }
        dev.setServiceUuid(SERVICE_UUID.toString());
        dev.setNotifyCharacteristic(notify);
        dev.setWriteCharacteristic(write);
        // Enables local delivery of notifications; the CCC write that follows tells the unit to
        // send them.
        gatt.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_UUID);
        // When there is no CCC or the write is refused, the link is declared ready at once;
        // otherwise onDescriptorWrite calls onLinkReady.
        if (ccc == null || !writeDescriptor(gatt, ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
        {
            onLinkReady(dev);
        }
    }

    private boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value)
    {
        // From API 33 the value is passed in and a status code returned; before that it is set on
        // the descriptor and a boolean returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    /** Notifications are on: the unit is connected. */
    private void onLinkReady(DeviceConnection dev)
    {
        // Guards against a second call, so ensureName and onConnected run once per link.
        if (dev.getState() == DeviceConnection.ConnectionState.connected)
        {
            return;
        }
        long now = System.currentTimeMillis();
        dev.setState(DeviceConnection.ConnectionState.connected);
        dev.setConnectTime(now);
        dev.setLastActiveTime(now);
        if (callback != null)
        {
            callback.ensureName(dev);
            callback.onConnected(dev);
        }
        BleEventDispatcher.post(BleCommand.BLE_UPDATE_DEVICE_LIST.toNumber());
    }

    private void onReceive(BluetoothGatt gatt, byte[] value)
    {
        DeviceConnection dev = deviceOf(gatt);
        if (dev != null && callback != null)
        {
            callback.onReceive(dev, value);
        }
    }

    // Each callback only posts to the main handler, so all state changes happen on one thread in
    // arrival order.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onConnectionState(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onServices(gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    DeviceConnection dev = deviceOf(gatt);
                    // The write status is not checked: any acknowledged CCC write marks the link
                    // ready.
                    if (dev != null && CCC_UUID.equals(descriptor.getUuid())) {
                        onLinkReady(dev);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    DeviceConnection dev = deviceOf(gatt);
                    if (dev != null) {
                        // The acknowledgement frees the unit and sends its next queued write,
                        // whatever the status.
                        dev.setBusy(false);
                        pump(dev);
                    }
                }
            });
        }

        // API 33+: the value comes with the call
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The bytes are cloned before posting, so the runnable holds its own copy.
            final byte[] copy = value == null ? new byte[0] : value.clone();
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onReceive(gatt, copy);
                }
            });
        }

        // before API 33: the value sits in the characteristic
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read now, before posting, because the characteristic object is shared
            // and may carry the next notification by the time the runnable runs.
            byte[] value = characteristic.getValue();
            final byte[] copy = value == null ? new byte[0] : value.clone();
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onReceive(gatt, copy);
                }
            });
        }
    };

    // ---- writes ----

    /** Sends now: ahead of the queued commands, after the write in flight if there is one. */
    public void writeCharacteristic(DeviceConnection dev, byte[] bytes)
    {
        // Queue [A, B] with X in flight plus writeCharacteristic(C) gives [C, A, B]; C goes out
        // once X is acknowledged.
        enqueue(dev, bytes, true);
    }

    /** Appends to the unit's queue (also the facade's queueCommand): one write in flight, the next on its acknowledgement. */
    public void sendCommand(DeviceConnection dev, byte[] bytes)
    {
        enqueue(dev, bytes, false);
    }

    private void enqueue(DeviceConnection dev, byte[] bytes, boolean first)
    {
        // Bytes are dropped silently unless a link exists and onServices has found the write
        // characteristic, so writes made while connecting are lost.
        if (dev == null || bytes == null || dev.getGatt() == null || dev.getWriteCharacteristic() == null)
        {
            return;
        }
        // Created on the first write for an address and removed when the link ends.
        ArrayDeque<byte[]> queue = queues.get(dev.getAddress());
        if (queue == null)
        {
            queue = new ArrayDeque<>();
            queues.put(dev.getAddress(), queue);
        }
        if (first)
        {
            queue.addFirst(bytes);
        }
        else
        {
            queue.addLast(bytes);
        }
        pump(dev);
    }

    // One timeout serves all units: it pumps each one, and units still busy return at once.
    private final Runnable writeTimeout = new Runnable() {
        @Override
        public void run() {
            for (DeviceConnection dev : new ArrayList<>(devices.values())) {
                pump(dev);
            }
        }
    };

    private void pump(DeviceConnection dev)
    {
        // isBusy clears itself WRITE_TIMEOUT_MS after the write, should the acknowledgement not come
        if (dev.isBusy())
        {
            // One write at a time: further bytes wait in the queue until the acknowledgement or
            // the timeout.
            return;
        }
        ArrayDeque<byte[]> queue = queues.get(dev.getAddress());
        while (queue != null && !queue.isEmpty())
        {
            byte[] next = queue.pollFirst();
            // Busy is set before the write so an acknowledgement arriving right away is not lost.
            dev.setBusyWithTimestamp(true);
            if (write(dev, next))
            {
                getHandler().removeCallbacks(writeTimeout);
                // Re-armed per write, so the timeout is counted from the most recent write.
                getHandler().postDelayed(writeTimeout, WRITE_TIMEOUT_MS);
                return;
            }
            // refused by the stack: dropped, the next one is tried
            dev.setBusy(false);
        }
    }

    private boolean write(DeviceConnection dev, byte[] bytes)
    {
        BluetoothGatt gatt = dev.getGatt();
        BluetoothGattCharacteristic characteristic = dev.getWriteCharacteristic();
        if (gatt == null || characteristic == null)
        {
            return false;
        }
        // Uses a write with response when the characteristic allows it, otherwise without
        // response.
        int type = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                return gatt.writeCharacteristic(characteristic, bytes, type) == BluetoothStatusCodes.SUCCESS;
            }
            characteristic.setWriteType(type);
            characteristic.setValue(bytes);
            return gatt.writeCharacteristic(characteristic);
        }
        catch (RuntimeException e)
        {
            // A throwing stack counts as a refused write, so pump drops these bytes and tries the
            // next.
            return false;
        }
    }
}
