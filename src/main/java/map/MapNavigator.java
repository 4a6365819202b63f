/*
 * Checks a fixed list of three map app packages against the PackageManager, and builds a view
 * intent per package that asks for driving navigation to a GeoPoint. The two getInstalled methods
 * walk PACKAGES in the same order with the same isInstalled test. Their results therefore line up
 * by index, as long as nothing is installed or removed between the two calls. navigate formats the
 * coordinates once and picks a URI scheme by package, falling back to a plain geo URI for any
 * other package.
 */
package map;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.Logger;

/**
 * The map apps this app knows how to hand a destination to: which are installed, their names,
 * and the navigation intent for each.
 */
public class MapNavigator {

    private static final String LOG_TAG = "MapNavigator";

    public static final String PACKAGE_AMAP = "com.autonavi.minimap";
    public static final String PACKAGE_BAIDU = "com.baidu.BaiduMap";
    public static final String PACKAGE_GOOGLE = "com.google.android.apps.maps";

    /**
     * PACKAGES and NAMES are parallel arrays: NAMES[i] is the display name for PACKAGES[i]. An
     * entry added to one needs a matching entry at the same index in the other.
     */
    private static final String[] PACKAGES = {PACKAGE_AMAP, PACKAGE_BAIDU, PACKAGE_GOOGLE};
    private static final String[] NAMES = {"Amap", "Baidu Maps", "Google Maps"};

    /** Packages of the known map apps that are installed, in the order of the known list. */
    public static String[] getInstalledMapPackages(Context context) {
        List<String> installed = new ArrayList<>();
        for (String pkg : PACKAGES) {
            if (isInstalled(context, pkg)) {
                installed.add(pkg);
            }
        }
        return installed.toArray(new String[0]);
    }

    /** Display names of the installed map apps, index for index with getInstalledMapPackages. */
    public static String[] getInstalledMapNames(Context context) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < PACKAGES.length; i++) {
            if (isInstalled(context, PACKAGES[i])) {
                names.add(NAMES[i]);
            }
        }
        return names.toArray(new String[0]);
    }

    /** Starts the map app pkg navigating (driving) to point. */
    public static void navigate(Context context, GeoPoint point, String pkg) {
        // Locale.US forces a dot as the decimal separator, so a locale's decimal comma cannot mix
        // with the comma between latitude and longitude. Six decimals are written, e.g. 31.2304
        // gives "31.230400".
        String lat = String.format(Locale.US, "%.6f", point.getLatitude());
        String lng = String.format(Locale.US, "%.6f", point.getLongitude());
        String uri;
        if (PACKAGE_AMAP.equals(pkg)) {
            // dev=1: the coordinates are GPS (WGS-84) and Amap converts them.
            uri = "androidamap://navi?sourceApplication=" + context.getPackageName()
                    + "&lat=" + lat + "&lon=" + lng + "&dev=1";
        } else if (PACKAGE_BAIDU.equals(pkg)) {
            uri = "baidumap://map/navi?location=" + lat + "," + lng + "&coord_type=wgs84&src=" + context.getPackageName();
        } else if (PACKAGE_GOOGLE.equals(pkg)) {
            uri = "google.navigation:q=" + lat + "," + lng + "&mode=d";
        } else {
            // An unknown pkg gets the geo URI, and setPackage below still limits the intent to
            // that package.
            uri = "geo:" + lat + "," + lng + "?q=" + lat + "," + lng;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Only pkg may handle the intent. If it is not installed, startActivity throws
        // ActivityNotFoundException, which is logged below and otherwise ignored.
        intent.setPackage(pkg);
        // Required when context is not an Activity; from an Activity it makes the map app start in
        // its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.log(LOG_TAG, "navigate: " + pkg + " cannot open " + uri);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed or not
     * visible to this app, and that is taken as absent.
     */
    private static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
