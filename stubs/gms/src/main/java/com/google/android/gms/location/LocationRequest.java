// Stand-in for Google Play services' LocationRequest, written for this project (not the maker's
// code): a plain value object; FusedLocationProviderClient hands its interval on to
// android.location.LocationManager as minTime.
package com.google.android.gms.location;

public final class LocationRequest {
    private final int priority;
    private final long intervalMillis;
    private final long minUpdateIntervalMillis;
    private final long maxUpdateDelayMillis;
    private final boolean waitForAccurateLocation;

    private LocationRequest(Builder b) {
        priority = b.priority;
        intervalMillis = b.intervalMillis;
        minUpdateIntervalMillis = b.minUpdateIntervalMillis < 0 ? b.intervalMillis : b.minUpdateIntervalMillis;
        maxUpdateDelayMillis = b.maxUpdateDelayMillis;
        waitForAccurateLocation = b.waitForAccurateLocation;
    }

    public int getPriority() { return priority; }
    public long getIntervalMillis() { return intervalMillis; }
    public long getMinUpdateIntervalMillis() { return minUpdateIntervalMillis; }
    public long getMaxUpdateDelayMillis() { return maxUpdateDelayMillis; }
    public boolean isWaitForAccurateLocation() { return waitForAccurateLocation; }

    @Override public String toString() {
        return "LocationRequest[priority=" + priority + ", interval=" + intervalMillis
                + "ms, minUpdateInterval=" + minUpdateIntervalMillis
                + "ms, maxUpdateDelay=" + maxUpdateDelayMillis + "ms]";
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private long minUpdateIntervalMillis = -1; // -1 : same as the interval
        private long maxUpdateDelayMillis = 0;
        private boolean waitForAccurateLocation = true;

        public Builder(int priority, long intervalMillis) {
            if (intervalMillis < 0) throw new IllegalArgumentException("intervalMillis < 0");
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            if (millis < 0) throw new IllegalArgumentException("minUpdateIntervalMillis < 0");
            minUpdateIntervalMillis = millis;
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long millis) {
            if (millis < 0) throw new IllegalArgumentException("maxUpdateDelayMillis < 0");
            maxUpdateDelayMillis = millis;
            return this;
        }

        public Builder setWaitForAccurateLocation(boolean wait) {
            waitForAccurateLocation = wait;
            return this;
        }

        public LocationRequest build() { return new LocationRequest(this); }
    }
}
