// Stand-in for Google Play services' Priority, written for this project (not the maker's code):
// the location request priorities; the stand-in hands every request on to
// android.location.LocationManager's GPS provider whatever the priority.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_PASSIVE = 105;

    private Priority() {}
}
