package app.protocol;

import app.device.BluetoothService;
import app.device.DeviceConnection;

/**
 * Base of the unit's protocol handlers: what BluetoothService calls on the handler given to
 * connectDevice.
 */
public abstract class DeviceHandler implements BluetoothService.ScanCallback {

    /** Name prefix of the units this handler speaks to ("" for any). */
    @Override
    public abstract String getDeviceType();

    /** One notification from the unit. */
    @Override
    public abstract void onReceive(DeviceConnection device, byte[] data);

    @Override
    public abstract void ensureName(DeviceConnection device);

    /** The link dropped. */
    @Override
    public abstract void onDeviceReset(DeviceConnection device);

    /** The link is up and notifications are on. */
    @Override
    public abstract void onConnected(DeviceConnection device);
}
