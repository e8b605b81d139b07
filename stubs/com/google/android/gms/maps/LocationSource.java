// Stand-in for Google Play services maps (com.google.android.gms.maps): only the listener type is used.
package com.google.android.gms.maps;

import android.location.Location;

/**
 * The activate and deactivate methods of the Maps interface are missing here.
 */
public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
