// Stand-in for Google Play services' Geofence, written for this project (not the maker's code):
// a circle watched by GeofencingClient against android.location.LocationManager's fixes.
// A plain final class here.
package com.google.android.gms.location;

public final class Geofence {
    /**
     * Only ENTER and EXIT exist in this stub; Play services also defines GEOFENCE_TRANSITION_DWELL
     * (4), used with a loitering delay.
     */
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;

    Geofence(String requestId, double latitude, double longitude, float radius,
             int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
    }

    public String getRequestId() { return requestId; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public int getTransitionTypes() { return transitionTypes; }

    public static final class Builder {
        private String requestId;
        private double latitude, longitude;
        private float radius;
        private boolean hasRegion;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            hasRegion = true;
            return this;
        }

        /** Les cercles du stand-in n'expirent pas (l'app demande NEVER_EXPIRE). */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
            if (!hasRegion || radius <= 0) throw new IllegalArgumentException("Circular region not set.");
            if (transitionTypes == 0) throw new IllegalArgumentException("Transition types not set.");
            return new Geofence(requestId, latitude, longitude, radius, transitionTypes);
        }
    }
}
