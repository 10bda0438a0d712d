// Stand-in for Google Play services' FusedLocationProviderClient, written for this project (not
// the maker's code): hands on to android.location.LocationManager's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    /** Un abonnement plateforme : le LocationManager qui l'a reçu et son listener. */
    private static final class Registration {
        final LocationManager lm;
        final LocationListener listener;
        Registration(LocationManager lm, LocationListener listener) {
            this.lm = lm;
            this.listener = listener;
        }
    }

    // Statique : un autre client (autre instance) peut retirer le même callback.
    private static final Map<LocationCallback, Registration> REGISTRATIONS = new HashMap<>();

    private final Context appContext;

    FusedLocationProviderClient(Context context) {
        appContext = LocationServices.appContext(context);
    }

    /**
     * Livre chaque fix GPS de la plateforme au callback, sur le Looper donné (celui du thread
     * appelant si null). Une nouvelle demande pour le même callback remplace la précédente.
     * Sans permission, la SecurityException de la plateforme remonte telle quelle.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                             Looper looper) {
        if (request == null || callback == null) throw new NullPointerException("request/callback");
        if (looper == null) looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        LocationManager lm = LocationServices.locationManager(appContext);
        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
            // Anciennes plateformes : ces méthodes n'avaient pas de corps par défaut.
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
            @SuppressWarnings("deprecation")
            @Override public void onStatusChanged(String provider, int status, android.os.Bundle extras) {}
        };
        removeRegistration(callback);
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0f,
                listener, looper);
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.put(callback, new Registration(lm, listener));
        }
        return LocationServices.done(null);
    }

    /** Arrête les livraisons à ce callback, quel que soit le client qui les a demandées. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        if (callback != null) removeRegistration(callback);
        return LocationServices.done(null);
    }

    /** Le dernier fix GPS connu de la plateforme (résultat null s'il n'y en a pas). */
    public Task<Location> getLastLocation() {
        LocationManager lm = LocationServices.locationManager(appContext);
        Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return LocationServices.done(last);
    }

    private static void removeRegistration(LocationCallback callback) {
        Registration old;
        synchronized (REGISTRATIONS) {
            old = REGISTRATIONS.remove(callback);
        }
        if (old != null) old.lm.removeUpdates(old.listener);
    }
}
