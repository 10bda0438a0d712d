// Stand-in for Google Play services' LocationServices, written for this project (not the maker's
// code): hands out clients that hand on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }

    // ── Outils partagés par les clients du paquet ──

    /** Le contexte applicatif (ou le contexte lui-même s'il n'en a pas). */
    static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    static LocationManager locationManager(Context appContext) {
        return (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Une vraie Task déjà réussie avec ce résultat. */
    static <T> Task<T> done(T result) {
        TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        tcs.setResult(result);
        return tcs.getTask();
    }

    /** Une vraie Task déjà en échec. */
    static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        tcs.setException(e);
        return tcs.getTask();
    }
}
