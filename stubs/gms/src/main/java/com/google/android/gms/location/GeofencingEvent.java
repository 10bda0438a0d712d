// Stand-in for Google Play services' GeofencingEvent, written for this project (not the maker's
// code): reads back the extras GeofencingClient puts in the fill-in intent when a fix from
// android.location.LocationManager crosses a circle.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingEvent {
    /** int : GEOFENCE_TRANSITION_ENTER / EXIT. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.GEOFENCE_TRANSITION";
    /** ArrayList&lt;String&gt; : request ids of the triggering geofences. */
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stand_in.GEOFENCE_REQUEST_IDS";
    /** Serializable ArrayList&lt;Geofence&gt; : the triggering geofences themselves (optional). */
    public static final String EXTRA_GEOFENCES = "com.google.android.gms.location.stand_in.GEOFENCES";
    /** Location (Parcelable) : the fix that triggered the event. */
    public static final String EXTRA_LOCATION = "com.google.android.gms.location.stand_in.GEOFENCE_LOCATION";
    /** int : an error code; an event carrying it has hasError() true. */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.stand_in.GEOFENCE_ERROR_CODE";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> geofences;
    private final Location location;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> geofences, Location location) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.geofences = geofences;
        this.location = location;
    }

    /** L'événement porté par l'intent, ou null s'il n'en porte pas. */
    @SuppressWarnings({"deprecation", "unchecked"})
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        if (!intent.hasExtra(EXTRA_TRANSITION) && !intent.hasExtra(EXTRA_ERROR_CODE)) return null;
        int error = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<Geofence> fences = new ArrayList<>();
        Serializable ser = intent.getSerializableExtra(EXTRA_GEOFENCES);
        if (ser instanceof List) {
            for (Object o : (List<Object>) ser) if (o instanceof Geofence) fences.add((Geofence) o);
        } else {
            // Intent composé à la main : seuls les identifiants sont connus.
            ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
            if (ids != null) for (String id : ids) fences.add(new Geofence(id, 0, 0, 0, Geofence.NEVER_EXPIRE, 0));
        }
        Location loc = intent.getParcelableExtra(EXTRA_LOCATION);
        return new GeofencingEvent(error, transition, Collections.unmodifiableList(fences), loc);
    }

    public boolean hasError() { return errorCode != -1; }
    /** -1 quand il n'y a pas d'erreur. */
    public int getErrorCode() { return errorCode; }
    /** -1 pour un événement d'erreur. */
    public int getGeofenceTransition() { return transition; }
    public List<Geofence> getTriggeringGeofences() { return hasError() ? null : geofences; }
    public Location getTriggeringLocation() { return hasError() ? null : location; }
}
