// Stand-in for Google Play services' GeofencingClient, written for this project (not the maker's
// code): listens to android.location.LocationManager's GPS fixes itself (addProximityAlert never
// fires under Robolectric) and sends the registered PendingIntent on each entry/exit.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final String TAG = "GeofencingStandIn";

    /** Un cercle surveillé, avec son état dedans/dehors (null tant qu'aucun fix n'est vu). */
    private static final class Watched {
        final Geofence fence;
        final PendingIntent pi;
        final int initialTrigger;
        Boolean inside;

        Watched(Geofence fence, PendingIntent pi, int initialTrigger) {
            this.fence = fence;
            this.pi = pi;
            this.initialTrigger = initialTrigger;
        }
    }

    // État statique (tout le processus) : n'importe quelle instance du client le voit.
    private static final Object LOCK = new Object();
    private static final Map<String, Watched> WATCHED = new LinkedHashMap<>();
    private static LocationManager watchingLm;   // celui où LISTENER est inscrit, null sinon
    private static Context watchingContext;      // contexte applicatif pour pi.send

    private static final LocationListener LISTENER = new LocationListener() {
        @Override public void onLocationChanged(Location location) { onFix(location); }
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
        @SuppressWarnings("deprecation")
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    private final Context appContext;

    GeofencingClient(Context context) {
        appContext = LocationServices.appContext(context);
    }

    /**
     * Surveille les cercles de la demande ; un même request id remplace le cercle précédent.
     * L'état initial se juge sur le prochain fix GPS de la plateforme ; s'il y a déjà un dernier
     * fix connu, il est rejoué aussitôt (posté sur le main looper) comme s'il venait d'arriver.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (request == null || pendingIntent == null) throw new NullPointerException("request/pendingIntent");
        LocationManager lm = LocationServices.locationManager(appContext);
        boolean mustListen;
        synchronized (LOCK) {
            if (watchingLm != null && watchingLm != lm) {
                // Autre LocationManager (nouvelle application, p. ex. test suivant) : l'ancien état part.
                watchingLm.removeUpdates(LISTENER);
                watchingLm = null;
                WATCHED.clear();
            }
            mustListen = watchingLm == null;
        }
        if (mustListen) {
            try {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, LISTENER,
                        Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.w(TAG, "addGeofences refusé : " + e.getMessage());
                return LocationServices.failed(e);
            }
        }
        synchronized (LOCK) {
            watchingLm = lm;
            watchingContext = appContext;
            for (Geofence g : request.getGeofences()) {
                WATCHED.remove(g.getRequestId()); // remis en fin d'ordre d'ajout
                WATCHED.put(g.getRequestId(), new Watched(g, pendingIntent, request.getInitialTrigger()));
            }
        }
        Location last = null;
        try {
            last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException ignored) {
            // Pas de dernier fix lisible : on attendra le prochain.
        }
        if (last != null) {
            final Location fix = last;
            new Handler(Looper.getMainLooper()).post(() -> onFix(fix));
        }
        return LocationServices.done(null);
    }

    /** Ne surveille plus ces request ids ; le listener plateforme part avec le dernier cercle. */
    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (LOCK) {
            if (requestIds != null) for (String id : requestIds) WATCHED.remove(id);
            stopIfIdleLocked();
        }
        return LocationServices.done(null);
    }

    private static void stopIfIdleLocked() {
        if (WATCHED.isEmpty() && watchingLm != null) {
            watchingLm.removeUpdates(LISTENER);
            watchingLm = null;
        }
    }

    /** Un fix plateforme : calcule les entrées/sorties puis envoie les PendingIntent. */
    private static void onFix(Location loc) {
        List<Watched> crossed = new ArrayList<>();
        List<Integer> transitions = new ArrayList<>();
        Context ctx;
        synchronized (LOCK) {
            ctx = watchingContext;
            float[] dist = new float[1];
            for (Watched w : WATCHED.values()) {
                Location.distanceBetween(w.fence.getLatitude(), w.fence.getLongitude(),
                        loc.getLatitude(), loc.getLongitude(), dist);
                boolean in = dist[0] <= w.fence.getRadius();
                int transition = 0;
                if (w.inside == null) {
                    // Premier fix vu par ce cercle : seul le déclenchement initial ENTER compte.
                    if (in && (w.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                        transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                    }
                } else if (in != w.inside) {
                    transition = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                }
                w.inside = in;
                if (transition == 0 || (w.fence.getTransitionTypes() & transition) == 0) continue;
                crossed.add(w);
                transitions.add(transition);
            }
        }
        for (int i = 0; i < crossed.size(); i++) {
            Watched w = crossed.get(i);
            Intent fillIn = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transitions.get(i));
            try {
                w.pi.send(ctx, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                // PendingIntent annulé : ce cercle n'est plus surveillé.
                Log.w(TAG, "PendingIntent annulé, geofence retiré : " + w.fence.getRequestId());
                synchronized (LOCK) {
                    WATCHED.remove(w.fence.getRequestId());
                    stopIfIdleLocked();
                }
            }
        }
    }
}
