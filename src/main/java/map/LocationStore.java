/*
 * Lazy singleton that reads the two coordinate strings from private SharedPreferences on every
 * call and wraps them in a SavedLocation. It keeps no state besides the instance, and nothing in
 * it writes the values.
 */
package map;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved car location, kept in the app's own preferences "location" as the strings
 * "latitude" and "longitude" (degrees).
 */
public class LocationStore {

    public static final String PREFS_NAME = "location";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    private static LocationStore instance;

    /**
     * Synchronized so two threads calling it for the first time at once get the same instance.
     */
    public static synchronized LocationStore getInstance() {
        if (instance == null) {
            instance = new LocationStore();
        }
        return instance;
    }

    /** The saved location, or null when none is saved. */
    public SavedLocation getSavedLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String latitude = prefs.getString(KEY_LATITUDE, null);
        String longitude = prefs.getString(KEY_LONGITUDE, null);
        // Only both keys missing counts as none. With one key saved, the other getter of the
        // result returns null.
        if (latitude == null && longitude == null) {
            return null;
        }
        return new SavedLocation(latitude, longitude);
    }

    /**
     * Holds the strings exactly as stored, without parsing them to numbers.
     */
    public static class SavedLocation {
        private final String latitude;
        private final String longitude;

        SavedLocation(String latitude, String longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }
    }
}
