// Stand-in for Google Play services' LocationRequest, written for this project (not the maker's
// code): a plain value object; FusedLocationProviderClient hands its interval on to
// android.location.LocationManager as minTime.
package com.google.android.gms.location;

public final class LocationRequest {
    private final long intervalMillis;

    private LocationRequest(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public long getIntervalMillis() { return intervalMillis; }

    /** La plateforme est interrogée à l'intervalle demandé ; les autres réglages sont acceptés sans effet. */
    public static final class Builder {
        private final long intervalMillis;

        public Builder(int priority, long intervalMillis) {
            if (intervalMillis < 0) throw new IllegalArgumentException("intervalMillis < 0");
            this.intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) { return this; }

        public Builder setMaxUpdateDelayMillis(long millis) { return this; }

        public Builder setWaitForAccurateLocation(boolean wait) { return this; }

        public LocationRequest build() { return new LocationRequest(intervalMillis); }
    }
}
