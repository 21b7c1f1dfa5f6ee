/*
 * Reads the device's last known position, trying the GPS provider first and the network provider
 * second, and hands latitude and longitude to the callback on the calling thread before
 * getLocation returns. When neither provider has a cached fix, or the location permission is
 * missing, the callback gets -1.0, -1.0 instead.
 */
package com.galritro.doznut;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Last known location from LocationManager, used when Google Play services is missing.
 */
public class GPS {
    private Context gpsCon;

    public GPS(Context ctx) {
        gpsCon = ctx;
    }

    @SuppressLint("MissingPermission")
    public void getLocation(LocationScriptResult result) {
        Location location = null;
        try {
            LocationManager manager = (LocationManager) gpsCon.getSystemService(Context.LOCATION_SERVICE);
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            // 권한 없음
            e.printStackTrace();
            location = null;
        }

        if (location != null) {
            result.locationResult(location.getLatitude(), location.getLongitude());
        } else {
            result.locationResult(-1.0, -1.0);
        }
    }
}
