/*
 * Keeps the device's latest latitude and longitude as strings in a lazily created singleton.
 * startLocating checks both location permissions, picks the network provider over GPS, seeds the
 * coordinates from the last known fix and registers a listener that keeps updating them.
 * updateLastLocation writes the coordinates from each fix. When both providers are disabled or
 * none is enabled, both coordinates are reset to empty strings.
 */
package com.lorvebex.sea;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class LocationHelper {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile LocationHelper instance = null;
    public String currentProvider;
    /**
     * Index 0 holds latitude and index 1 longitude; both stay empty strings until a fix arrives or
     * are reset to empty when location is off.
     */
    public String[] coordinates = new String[]{"", ""};
    public LocationManager locationManager;

    public static LocationHelper getInstance() {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper();
                }
            }
        }
        return instance;
    }

    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLastLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };


    public final void updateLastLocation(Location location) {
        // The location must not be null, since its getters are called directly; startLocating
        // checks for null before calling this.
        if (!TextUtils.isEmpty(String.valueOf(location.getLatitude()))
                && !TextUtils.isEmpty(String.valueOf(location.getLongitude()))) {
            coordinates[0] = String.valueOf(location.getLatitude());
            coordinates[1] = String.valueOf(location.getLongitude());
        }
    }

    /**
     * 获取当前位置，并注册位置更新
     *
     * @return 缺少定位权限或出错时返回 false
     */
    public boolean startLocating(Context mContext) {
        try {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            PackageManager pm = mContext.getPackageManager();
            String pkgName = mContext.getPackageName();
            boolean hasAccessFineLocation = pm.checkPermission(permission.ACCESS_FINE_LOCATION, pkgName) == PackageManager.PERMISSION_GRANTED;
            boolean hasAccessCoarseLocation = pm.checkPermission(permission.ACCESS_COARSE_LOCATION, pkgName) == PackageManager.PERMISSION_GRANTED;
            // Both fine and coarse permissions are required; if either is missing, false is
            // returned and the coordinates keep their previous values.
            boolean hasPermission = hasAccessFineLocation && hasAccessCoarseLocation;
            if (!hasPermission) {
                return false;
            }
            // Only the network and GPS providers count; with both disabled the coordinates are
            // cleared and the method still returns true.
            boolean locationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!locationEnabled) {
                coordinates[0] = "";
                coordinates[1] = "";
                return true;
            }
            List<String> providers = locationManager.getProviders(true);
            // When both are enabled, the network provider is chosen.
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                //如果是网络定位
                currentProvider = LocationManager.NETWORK_PROVIDER;
            } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
                //如果是GPS定位
                currentProvider = LocationManager.GPS_PROVIDER;
            } else {
                //无可用定位源，清空坐标
                coordinates[0] = "";
                coordinates[1] = "";
                return true;
            }
            Location mLocation = locationManager.getLastKnownLocation(currentProvider);
            // If GPS was chosen and has no cached fix, the network provider's last fix is used
            // when network is in the enabled list.
            if (mLocation == null && LocationManager.GPS_PROVIDER.equals(currentProvider) && providers.contains(LocationManager.NETWORK_PROVIDER)) {
                currentProvider = LocationManager.NETWORK_PROVIDER;
                mLocation = locationManager.getLastKnownLocation(currentProvider);
            }
            if (mLocation != null) {
                updateLastLocation(mLocation);
            }
            // Asks for updates at least 3000 ms and 10000 m apart; each fix goes to the listener,
            // which writes it into coordinates.
            locationManager.requestLocationUpdates(currentProvider, 3000, 10000, locationListener);
        } catch (final Exception e) {
            // Any exception, including a SecurityException from the location calls, returns false,
            // and coordinates already written keep their values.
            return false;
        }
        return true;
    }

}
