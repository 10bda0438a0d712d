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
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;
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
        final long expiresAt; // SystemClock.elapsedRealtime(), -1 = jamais
        Boolean inside;

        Watched(Geofence fence, PendingIntent pi, int initialTrigger, long expiresAt) {
            this.fence = fence;
            this.pi = pi;
            this.initialTrigger = initialTrigger;
            this.expiresAt = expiresAt;
        }
    }

    /** Un envoi à faire : une transition pour un PendingIntent, avec ses geofences. */
    private static final class Send {
        final PendingIntent pi;
        final int transition;
        final ArrayList<Geofence> fences = new ArrayList<>();

        Send(PendingIntent pi, int transition) {
            this.pi = pi;
            this.transition = transition;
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
        long now = SystemClock.elapsedRealtime();
        synchronized (LOCK) {
            watchingLm = lm;
            watchingContext = appContext;
            for (Geofence g : request.getGeofences()) {
                long dur = g.getExpirationDuration();
                WATCHED.remove(g.getRequestId()); // remis en fin d'ordre d'ajout
                WATCHED.put(g.getRequestId(),
                        new Watched(g, pendingIntent, request.getInitialTrigger(), dur < 0 ? -1 : now + dur));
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
        List<Send> sends = new ArrayList<>();
        Context ctx;
        synchronized (LOCK) {
            ctx = watchingContext;
            long now = SystemClock.elapsedRealtime();
            float[] dist = new float[1];
            for (Iterator<Watched> it = WATCHED.values().iterator(); it.hasNext(); ) {
                Watched w = it.next();
                if (w.expiresAt >= 0 && now >= w.expiresAt) { it.remove(); continue; }
                Location.distanceBetween(w.fence.getLatitude(), w.fence.getLongitude(),
                        loc.getLatitude(), loc.getLongitude(), dist);
                boolean in = dist[0] <= w.fence.getRadius();
                int transition = 0;
                if (w.inside == null) {
                    // Premier fix vu par ce cercle : seul le déclenchement initial demandé compte.
                    if (in && (w.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                        transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                    } else if (!in && (w.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) {
                        transition = Geofence.GEOFENCE_TRANSITION_EXIT;
                    }
                } else if (in != w.inside) {
                    transition = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                }
                w.inside = in;
                if (transition == 0 || (w.fence.getTransitionTypes() & transition) == 0) continue;
                Send send = null;
                for (Send s : sends) {
                    if (s.transition == transition && s.pi.equals(w.pi)) { send = s; break; }
                }
                if (send == null) { send = new Send(w.pi, transition); sends.add(send); }
                send.fences.add(w.fence);
            }
            stopIfIdleLocked();
        }
        for (Send s : sends) {
            ArrayList<String> ids = new ArrayList<>();
            for (Geofence g : s.fences) ids.add(g.getRequestId());
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, s.transition);
            fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids);
            fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCES, s.fences);
            fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, new Location(loc));
            try {
                s.pi.send(ctx, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                // PendingIntent annulé : ses cercles ne sont plus surveillés.
                Log.w(TAG, "PendingIntent annulé, geofences retirés : " + ids);
                synchronized (LOCK) {
                    WATCHED.values().removeIf(w -> w.pi.equals(s.pi));
                    stopIfIdleLocked();
                }
            }
        }
    }
}
