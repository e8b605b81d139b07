// Stand-in for Google Play services (com.google.android.gms.common): the Play services app is a host this
// machine lacks, so the location client is replaced by one over android.location.LocationManager.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
