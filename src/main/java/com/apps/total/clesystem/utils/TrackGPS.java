/*
 * Takes one position snapshot when constructed, checking GPS first and then the network provider.
 * Disabled providers are skipped, and canGetLocation turns true as soon as any provider is
 * enabled. The loop stops at the first provider that has a last known location. The getters only
 * return that snapshot. Latitude and longitude stay 0.0 when enabled providers have no fix or the
 * permission is missing, so canGetLocation alone does not prove a real position.
 */
package com.apps.total.clesystem.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The device's last known position from Android's LocationManager, GPS first, then the network.
 */
public class TrackGPS {
    private final Context mContext;
    /**
     * Public, and also exposed through the canGetLocation() method of the same name.
     */
    public boolean canGetLocation = false;
    private double latitude;
    private double longitude;

    @SuppressLint("MissingPermission")
    public TrackGPS(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The order sets precedence: if GPS is enabled and has a fix, its coordinates win even
        // when the network provider also has one.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!locationManager.isProviderEnabled(provider)) {
                continue;
            }
            canGetLocation = true;
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                location = null;
            }
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                // Leaves only on a fix. For example, GPS enabled without a fix and network with a
                // fix yields the network coordinates.
                break;
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Asks the user to turn location on, and opens the location settings on yes.
     */
    public void showSettingsAlert() {
        // AlertDialog needs a context that can host a window, such as an Activity, so mContext
        // must be one when this is called.
        new AlertDialog.Builder(mContext)
                .setTitle("GPS is not enabled")
                .setMessage("Location is off. Do you want to open the location settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
