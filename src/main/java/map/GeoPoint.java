/*
 * Immutable value holding two doubles, built only through the static of factory, with no range
 * check on either value.
 */
package map;

/**
 * A latitude/longitude pair in degrees.
 */
public final class GeoPoint {

    private final double latitude;
    private final double longitude;

    private GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static GeoPoint of(double latitude, double longitude) {
        return new GeoPoint(latitude, longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
