// Stand-in for Google Play services' GeofencingEvent, written for this project (not the maker's
// code): reads back the extras GeofencingClient puts in the fill-in intent when a fix from
// android.location.LocationManager crosses a circle.
package com.google.android.gms.location;

import android.content.Intent;

public final class GeofencingEvent {
    /** int : GEOFENCE_TRANSITION_ENTER / EXIT. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.GEOFENCE_TRANSITION";
    /** int : an error code; an event carrying it has hasError() true. */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.stand_in.GEOFENCE_ERROR_CODE";

    private final int errorCode;
    private final int transition;

    private GeofencingEvent(int errorCode, int transition) {
        this.errorCode = errorCode;
        this.transition = transition;
    }

    /** L'événement porté par l'intent, ou null s'il n'en porte pas. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        if (!intent.hasExtra(EXTRA_TRANSITION) && !intent.hasExtra(EXTRA_ERROR_CODE)) return null;
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1));
    }

    public boolean hasError() { return errorCode != -1; }
    /** -1 quand il n'y a pas d'erreur. */
    public int getErrorCode() { return errorCode; }
    /** -1 pour un événement d'erreur. */
    public int getGeofenceTransition() { return transition; }
}
