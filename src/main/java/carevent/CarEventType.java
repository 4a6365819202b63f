package carevent;

/**
 * Car-unit event codes carried as Message.what on the event bus (2000+, apart from EventType and
 * BleCommand).
 */
public enum CarEventType {
    CAR_SIRI_STATE,
    CAR_POWER_STATE,
    CAR_EQ_REFRESH_INFO,
    CAR_MUTE_STATE,
    CAR_ACC_OFF,
    CAR_LOUD_STATE,
    CAR_RADIO_REFRESH_INFO;

    public int toNumber() {
        return 2000 + ordinal();
    }
}
