/*
 * Process-wide entry point for Bluetooth work: every public method forwards to the
 * BluetoothService singleton, passing its arguments unchanged and returning its result as is.
 * Callers go through the facade rather than fetching the service themselves, and the facade holds
 * no state of its own beyond its lazily created instance. Each call looks the service up again, so
 * whatever service instance exists at that moment handles the request.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.List;

/**
 * 蓝牙操作入口，均委托给 {@link BluetoothService}
 */
@SuppressLint({ "NewApi" })
public class BluetoothFacade
{
    private static BluetoothFacade instance = null;

    // Private, so getInstance is the only way to obtain the facade.
    private BluetoothFacade() {

    }

    // The outer null check skips locking once the instance exists; the inner check inside the lock
    // stops two threads that both passed the first check from each creating a facade.
    public static BluetoothFacade getInstance()
    {
        if (instance == null)
        {
            synchronized (BluetoothFacade.class)
            {
                if (instance == null)
                {
                    instance = new BluetoothFacade();
                }
            }
        }
        return instance;
    }

    public void forgetDevice(String address)
    {
        BluetoothService.getInstance().forgetDevice(address);
    }

    public void clear()
    {
        BluetoothService.getInstance().clear();
    }

    public void removeDevice(String address)
    {
        BluetoothService.getInstance().removeDevice(address);
    }

    public List<DeviceConnection> getDevices()
    {
        return BluetoothService.getInstance().getDevices();
    }

    public List<DeviceConnection> getConnectedDevices()
    {
        return BluetoothService.getInstance().getConnectedDevices();
    }

    public DeviceConnection getDevice(String address)
    {
        return BluetoothService.getInstance().getDevice(address);
    }

    public String getLastAddress()
    {
        return BluetoothService.getInstance().getLastAddress();
    }

    // Returns the service's boolean unchanged; the context and callback are handed to the service
    // as given.
    public boolean connectDevice(Context context, BluetoothService.ScanCallback callback)
    {
        return BluetoothService.getInstance().connectDevice(context, callback);
    }

    public boolean isScanning()
    {
        return BluetoothService.getInstance().isScanning();
    }

    public void startScan()
    {
        BluetoothService.getInstance().startScan();
    }

    public void stopScan()
    {
        BluetoothService.getInstance().stopScan();
    }

    public void writeCharacteristic(DeviceConnection connect, byte[] bytes)
    {
        BluetoothService.getInstance().writeCharacteristic(connect, bytes);
    }

    public void sendCommand(DeviceConnection connect, byte[] bytes)
    {
        BluetoothService.getInstance().sendCommand(connect, bytes);
    }

    public void queueCommand(DeviceConnection connect, byte[] bytes)
    {
        BluetoothService.getInstance().sendCommand(connect, bytes);
    }

    public void refresh()
    {
        BluetoothService.getInstance().refresh();
    }

    public void selectDevice(String address)
    {
    	BluetoothService.getInstance().selectDevice(address);
    }

    public void resetScan()
    {
    	BluetoothService.getInstance().resetScan();
    }

    public void closeAll()
    {
    	BluetoothService.getInstance().closeAll();
    }

    public void release()
    {
    	BluetoothService.getInstance().release();
    }
}
