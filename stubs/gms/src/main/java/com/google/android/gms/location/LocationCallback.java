// Stand-in for Google Play services' LocationCallback, written for this project (not the maker's
// code): FusedLocationProviderClient calls it with the fixes of android.location.LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
