/*
 * Maps each constant to an int code by adding 1000 to its ordinal, so AB_MAIN_SUPPORTED_FUNCTION
 * is 1000 and AB_REFRESH_BT_MUSIC_LIST is 1025. Codes depend on declaration order: inserting or
 * reordering a constant shifts every later code.
 */
package util;

/**
 * App event codes carried as Message.what on the event bus. Codes start at 1000 so they never
 * collide with CarEventType (2000+) or BleCommand (3000+).
 */
public enum EventType {
    AB_MAIN_SUPPORTED_FUNCTION,
    AB_MAIN_TO_U,
    AB_MAIN_TO_TFCARD,
    AB_MAIN_TO_FM,
    AB_MAIN_TO_AUX,
    AB_MAIN_TO_BT,
    AB_VOLUME_INFO,
    AB_FM_REFRESH_RADIOINFO,
    AB_FM_REFRESH_RADIOS,
    AB_FM_REFRESH_SCAN_STATUS,
    AB_REFRESH_MUSIC_PLAYBACK_MODE,
    AB_REFRESH_MUSIC_INFO,
    AB_REFRESH_MUSIC_PLAYBACK,
    AB_REFRESH_MUSIC_PLAYMODE,
    AB_REFRESH_MUSICS,
    AB_REFRESH_MUSIC_INFO_PLAYINDEX,
    AB_REFRESH_MUSIC_INFO_1,
    AB_RECORD_STATUS,
    AB_RECORD_TIME,
    AB_RECORD_PLAY_STATUS,
    AB_RECORD_PLAY_TIME,
    AB_AUX_PLAY_AND_RECORD_STATUS,
    AB_REFRESH_LIGHT_INFO,
    AB_REFRESH_TIMER_INFO,
    AB_REFRESH_BT_MUSIC_INFO,
    AB_REFRESH_BT_MUSIC_LIST;

    public int toNumber() {
        return 1000 + ordinal();
    }
}
