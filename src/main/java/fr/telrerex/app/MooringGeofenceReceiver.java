package fr.telrerex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.GeofencingEvent;

/**
 * Reçoit les transitions du geofence posé au mouillage (GeofencingClient).
 * Dès qu'une transition survient, on (re)démarre l'approach watch.
 */
public class MooringGeofenceReceiver extends BroadcastReceiver {
    private static final String TAG   = "MooringGeofence";
    public  static final String PREFS = "mooring_prefs";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A null or error event is only logged; no watch is started for it.
        GeofencingEvent evt = GeofencingEvent.fromIntent(intent);
        if (evt == null || evt.hasError()) {
            Log.e(TAG, "Geofence error: " + (evt == null ? "null" : evt.getErrorCode()));
            return;
        }
        // Every transition type leads to the same call, which is expected to start the watch only
        // if a mooring is set.
        int transition = evt.getGeofenceTransition();
        Log.d(TAG, "Geofence event (" + transition + ") → assure ApproachWatchService");
        // Dans tous les cas on réveille / on assure le watch.
        ApproachWatchService.startIfMooringSet(ctx);
    }
}
