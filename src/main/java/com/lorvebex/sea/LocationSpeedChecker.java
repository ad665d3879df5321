/*
 * Flags an implausible jump between two consecutive location checks by the speed it implies. Each
 * isSpeedAnomaly call snapshots the current time and the last known GPS fix, compares it with the
 * snapshot kept from the previous call, and stores the new one for the next call. Results
 * therefore depend on the order and spacing of calls on the shared Holder instance.
 */
package com.lorvebex.sea;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class LocationSpeedChecker {

    public LocationSnapshot lastSnapshot;

    public LocationSpeedChecker() {
        new ArrayList<>();
    }

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static class Holder {
        public static final LocationSpeedChecker instance = new LocationSpeedChecker();
    }

    public boolean isSpeedAnomaly(Context context) {
        LocationSnapshot lastLocationSnapshot = new LocationSnapshot();
        lastLocationSnapshot.time = System.currentTimeMillis();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gpsLocation = null;
        try {
            if (DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception e) {}
        // Only the GPS fix goes into the snapshot; a missing permission or any error leaves it
        // null.
        lastLocationSnapshot.location = gpsLocation;

        Location networkLocation = null;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {}

        // On a first call, or when either snapshot lacks a GPS fix, the new snapshot is stored and
        // false is returned.
        if (lastSnapshot != null && lastSnapshot.location != null && lastLocationSnapshot.location != null) {
            // 按毫秒计时，一秒内的两次检测也得到有限的速度
            double timeSeconds = Math.max(1, lastLocationSnapshot.time - lastSnapshot.time) / 1000.0;

            // 3200 / 36 m/s, i.e. 320 km/h
            double limitSpeed = Math.ceil((double) (50 * 64) / 36);

            // Example: 1000 m between fixes over 10 s gives ceil(1000) / 10 = 100 m/s, above the
            // limit ceil(3200 / 36) = 89, so true is returned.
            double speedSeconds = Math.ceil(Math.ceil(lastLocationSnapshot.location.distanceTo(lastSnapshot.location)) / timeSeconds);

            // The new snapshot replaces the old one even when a jump is flagged, so the next call
            // measures from this fix.
            lastSnapshot = lastLocationSnapshot;
            return speedSeconds > limitSpeed;
        }

        lastSnapshot = lastLocationSnapshot;
        return false;
    }
}
