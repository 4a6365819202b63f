/*
 * Holds the state of one Bluetooth GATT link: device identity, the GATT handle and its
 * characteristics, a connection state, a short-lived busy flag and two key/value maps. Reads are
 * time-aware: getState reports disable once a link that is not connected has been inactive past
 * the timeout, and isBusy drops the busy flag one second after it was stamped. Identity comes from
 * a GATT handle, from a bound BluetoothDevice, or from an extras map plus an address.
 */
package app.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;

public class DeviceConnection
{
    public enum ConnectionState
    {
        connecting, connected, disconnect, disable, dovered;
    }

    private String serviceUuid;

    private int mode;
    /** 绑定设备名称 */
    private String name;
    /** 上次被激活的时间 */
    private long lastActiveTime;

    private long connectTime;
    /** 超时时间(毫秒) */
    private long timeout = 100 * 1000;

    /**
     * extras holds String values plus the Long written by setKeyIndex; attributes holds any object
     * type.
     */
    private HashMap<String, Object> extras = new HashMap<>();
    private HashMap<String, Object> attributes = new HashMap<>();

    private BluetoothGattCharacteristic notifyCharacteristic = null;

    private BluetoothGattCharacteristic writeCharacteristic = null;

    private BluetoothGattCharacteristic readCharacteristic = null;
    /** 连接状态 */
    private ConnectionState state = ConnectionState.disable;
    /** 设备繁忙 */
    private boolean busy = false;

    private int retryCount = 0;
    /** 开始繁忙的时间 */
    private long busySince = 0;

    private BluetoothGatt gatt;
    /** 设备 */
    private BluetoothDevice device;
    /** 设备MAC地址 */
    private String address;

    public void setLastActiveTime(long lastActiveTime)
    {
        this.lastActiveTime = lastActiveTime;
    }

    public void setConnectTime(long connectTime)
    {
        this.connectTime = connectTime;
    }

    public void setServiceUuid(String serviceUuid)
    {
        this.serviceUuid = serviceUuid;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setState(ConnectionState state)
    {
        this.state = state;
    }

    public BluetoothGatt getGatt()
    {
        return gatt;
    }

    public BluetoothGattCharacteristic getReadCharacteristic()
    {
        return readCharacteristic;
    }

    public BluetoothGattCharacteristic getWriteCharacteristic()
    {
        return writeCharacteristic;
    }

    public BluetoothDevice getDevice()
    {
        return device;
    }

    public String getAddress()
    {
        return address;
    }

    /**
     * Returns 0 when setKeyIndex was never called. The key_index entry must hold a Long, or the
     * cast throws ClassCastException.
     */
    public long getKeyIndex()
    {
        Long keyIndex = (Long)extras.get("key_index");
        if (keyIndex == null)
        {
            return 0;
        }
        return keyIndex.longValue();
    }

    public long getConnectTime()
    {
        return connectTime;
    }

    public String getName()
    {
        return name;
    }

    public Object getAttribute(String key)
    {
        return attributes.get(key);
    }

    /**
     * Returns the live map rather than a copy, so changes made through it affect this connection.
     */
    public HashMap<String, Object> getExtras()
    {
        return extras;
    }

    public HashMap<String, Object> getAttributes()
    {
        return attributes;
    }

    /**
     * Example: state connecting, lastActiveTime 0 and now 150,000 ms gives 150,000 > 100,000, so
     * disable is returned while the stored state stays connecting. A connected link is never timed
     * out here, and a link whose lastActiveTime was never set reads as disable in every other
     * state.
     */
    public ConnectionState getState()
    {
        if ((state != ConnectionState.connected) && (System.currentTimeMillis() - lastActiveTime > timeout)) {
            return ConnectionState.disable;
        }
        return state;
    }

    /**
     * Casts the stored value to String, so calling it with key_index, which holds a Long, throws.
     */
    public String getExtra(String key, String default_value)
    {
        String value = (String)extras.get(key);
        if (value != null) {
            return value;
        }
        return default_value;
    }

    /**
     * When 1000 ms or more have passed since busySince, the flag is reset. setBusy(true) does not
     * stamp the time, so with busySince still 0 the next check clears the flag at once.
     */
    public boolean isBusy()
    {
        if (System.currentTimeMillis() - busySince >= 1000L)
        {
            busy = false;

            busySince = 0L;
        }
        return busy;
    }

    public void putAttribute(String key, Object value)
    {
        attributes.put(key, value);
    }

    public void putExtra(String key, String value)
    {
        extras.put(key, value);
    }

    /**
     * d must be non-null; its address and name are copied once and are not kept in sync
     * afterwards.
     */
    public void bindDevice(BluetoothDevice d)
    {
        device = d;
        address = d.getAddress();
        name = d.getName();
    }

    public void setGatt(BluetoothGatt gatt)
    {
        this.gatt = gatt;
    }

    public void setBusy(boolean is)
    {
        if (!is) {
            busySince = 0L;
        }
        busy = is;
    }

    /**
     * Example: stamped at 5,000 ms, isBusy returns true until 6,000 ms and false from then on.
     */
    public void setBusyWithTimestamp(boolean is)
    {
        if (is) {
            busySince = System.currentTimeMillis();
        } else {
            busySince = 0L;
        }

        busy = is;
    }

    public void setReadCharacteristic(BluetoothGattCharacteristic readCharacteristic)
    {
        this.readCharacteristic = readCharacteristic;
    }

    public void setNotifyCharacteristic(BluetoothGattCharacteristic notifyCharacteristic)
    {
        this.notifyCharacteristic = notifyCharacteristic;
    }

    public void setWriteCharacteristic(BluetoothGattCharacteristic writeCharacteristic)
    {
        this.writeCharacteristic = writeCharacteristic;
    }

    public void setDevice(BluetoothDevice device)
    {
        this.device = device;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public void setKeyIndex(long index)
    {
        extras.put("key_index", Long.valueOf(index));
    }

    /**
     * gatt must be non-null and must return a device; the device, address and name are read from
     * it once.
     */
    public DeviceConnection(BluetoothGatt gatt)
    {
        this.gatt = gatt;
        device = gatt.getDevice();
        address = device.getAddress();
        name = device.getName();
    }

    /**
     * Uses the given map itself as extras, so later changes through either reference are shared.
     * The device and GATT stay null.
     */
    public DeviceConnection(HashMap<String, Object> extras, String address)
    {
        this.extras = extras;
        this.address = address;
    }

    /**
     * Leaves every identity field null until setters or bindDevice fill them.
     */
    public DeviceConnection() {}
}
