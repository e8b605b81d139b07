// Stand-in for Google Play services (com.google.android.gms.location): the fused provider hands on the GPS
// fixes of android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        @SuppressWarnings("MissingPermission")
        public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider answers here, and priority and fastest interval play no part;
            // the fused provider of Play services also draws on Wi-Fi and cell networks.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, new android.location.LocationListener() {
                private int left = request.numUpdates;

                @Override
                public void onLocationChanged(Location location) {
                    // A disconnected client gets no more updates.
                    if (!client.isConnected()) {
                        manager.removeUpdates(this);
                        return;
                    }
                    if (--left <= 0) {
                        manager.removeUpdates(this);
                    }
                    listener.onLocationChanged(location);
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
            }, Looper.getMainLooper());
        }
    }
}
