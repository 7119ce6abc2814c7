/*
 * Location helpers: a GPS-enabled check through the app's LocationManager, and the haversine
 * distance between two points.
 */
package com.alnora.hbqhd.happytour.map.utils;

import android.content.Context;
import android.location.LocationManager;

import com.alnora.hbqhd.MyApp;

public class GeoUtils {
    public static boolean gpsIsOpen() {
        LocationManager lm = (LocationManager) MyApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Haversine with a mean Earth radius of 6371 km; example: 0.001° of latitude gives about
        // 111 m.
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
