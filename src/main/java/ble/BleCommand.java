package ble;

/**
 * BLE-manager event codes carried as Message.what on the event bus (3000+, apart from EventType
 * and CarEventType).
 */
public enum BleCommand {
    BLE_SCAN_START,
    BLE_SCAN_END,
    BLE_UPDATE_DEVICE_INFO,
    BLE_UPDATE_DEVICE_LIST,
    BLE_ADD_DEVICE_CONNECT,
    BLE_DELETE_DEVICE,
    BLE_DEVICE_CONNECTED;

    public int toNumber() {
        return 3000 + ordinal();
    }
}
