/*
 * Arms and disarms mooring watching. registerGeofence saves the mooring position in
 * "mooring_prefs", adds a 100 m geofence that reports ENTER and EXIT to MooringGeofenceReceiver
 * and, once Play Services accepts it, starts activity updates and the water, wifi and approach
 * helpers. removeGeofence undoes both registrations and clears "mooring_set". reregisterIfNeeded
 * rebuilds the geofence from the saved position.
 */
package fr.telrerex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Collections;

/**
 * Gère l'enregistrement/suppression du geofence de mouillage
 * et de la détection d'activité (Activity Recognition API).
 *
 * Cercle de 100m autour du mouillage, transitions ENTER et EXIT
 * reçues par MooringGeofenceReceiver.
 *
 * Activity Recognition (intervalle 30s), reçue par ActivityRecognitionReceiver.
 */
public class MooringHelper {

    private static final String TAG = "MooringHelper";
    private static final String GEOFENCE_ID = "mooring_zone";
    private static final float GEOFENCE_RADIUS_M = 100f;

    private static final long ACTIVITY_DETECTION_INTERVAL_MS = 30_000; // 30 s

    // ── Geofence ──────────────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    static void registerGeofence(Context ctx, double lat, double lng) {
        // Coordinates are stored as raw long bits because SharedPreferences has no double type,
        // and doubleToLongBits and longBitsToDouble round-trip the value exactly. They are written
        // before the permission check, so a mooring set without permission is still remembered and
        // reregisterIfNeeded will try again.
        SharedPreferences prefs = ctx.getSharedPreferences("mooring_prefs", Context.MODE_PRIVATE);
        prefs.edit().putLong("mooring_lat_bits", Double.doubleToLongBits(lat))
                    .putLong("mooring_lng_bits", Double.doubleToLongBits(lng))
                    .putBoolean("mooring_set", true)
                    .apply();

        // Without fine location the geofence cannot be added, so the method stops here and none of
        // the follow-up services start.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Pas de permission GPS, geofence non enregistré");
            return;
        }

        GeofencingClient client = LocationServices.getGeofencingClient(ctx);

        Geofence geofence = new Geofence.Builder()
                .setRequestId(GEOFENCE_ID)
                .setCircularRegion(lat, lng, GEOFENCE_RADIUS_M)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();

        // INITIAL_TRIGGER_ENTER makes Play Services send an ENTER at once if the device is already
        // inside the circle when the geofence is added.
        GeofencingRequest req = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(geofence)
                .build();

        PendingIntent pi = getGeofencePendingIntent(ctx);
        client.addGeofences(req, pi)
                .addOnSuccessListener(v -> {
                    Log.d(TAG, "Geofence enregistré: " + lat + "," + lng + " (r=" + GEOFENCE_RADIUS_M + "m)");
                    // These follow-ups run only after the geofence is accepted; on failure the
                    // error is logged and nothing else starts.
                    startActivityRecognition(ctx);
                    WaterTile.fetchAndCache(ctx, lat, lng);
                    WifiPresence.refreshCache(ctx);
                    ApproachWatchService.startIfMooringSet(ctx);
                })
                .addOnFailureListener(e -> Log.e(TAG, "Geofence failed: " + e.getMessage()));
    }

    static void removeGeofence(Context ctx) {
        GeofencingClient client = LocationServices.getGeofencingClient(ctx);
        // Removal goes by request ID and its result is not awaited, so the next steps run at once.
        client.removeGeofences(Collections.singletonList(GEOFENCE_ID));

        stopActivityRecognition(ctx);
        ApproachWatchService.stop(ctx);

        SharedPreferences prefs = ctx.getSharedPreferences("mooring_prefs", Context.MODE_PRIVATE);
        // Only the flag is cleared and the coordinate bits stay, but reregisterIfNeeded checks
        // this flag first and will not restore the geofence.
        prefs.edit().putBoolean("mooring_set", false).apply();
        Log.d(TAG, "Geofence + Activity Recognition supprimés");
    }

    private static PendingIntent getGeofencePendingIntent(Context ctx) {
        Intent intent = new Intent(ctx, MooringGeofenceReceiver.class);
        // FLAG_MUTABLE lets Play Services add the transition details to the intent it broadcasts
        // to the receiver.
        return PendingIntent.getBroadcast(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    // ── Activity Recognition ──────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    static void startActivityRecognition(Context ctx) {
        // Activity recognition is a runtime permission only from API 29; on older versions the
        // request goes ahead without a check.
        if (Build.VERSION.SDK_INT >= 29
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACTIVITY_RECOGNITION)
                   != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Pas de permission ACTIVITY_RECOGNITION");
            return;
        }

        ActivityRecognitionClient client = ActivityRecognition.getClient(ctx);
        PendingIntent pi = getActivityPendingIntent(ctx);

        client.requestActivityUpdates(ACTIVITY_DETECTION_INTERVAL_MS, pi)
                .addOnSuccessListener(v -> Log.d(TAG, "Activity Recognition démarré (interval="
                        + ACTIVITY_DETECTION_INTERVAL_MS / 1000 + "s)"))
                .addOnFailureListener(e -> Log.e(TAG, "Activity Recognition failed: " + e.getMessage()));
    }

    static void stopActivityRecognition(Context ctx) {
        ActivityRecognitionClient client = ActivityRecognition.getClient(ctx);
        PendingIntent pi = getActivityPendingIntent(ctx);
        // Removal matches the PendingIntent by component and request code, which
        // getActivityPendingIntent rebuilds identically to the one used at start.
        client.removeActivityUpdates(pi);
        Log.d(TAG, "Activity Recognition arrêté");
    }

    private static PendingIntent getActivityPendingIntent(Context ctx) {
        Intent intent = new Intent(ctx, ActivityRecognitionReceiver.class);
        return PendingIntent.getBroadcast(ctx, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /** Re-enregistre le geofence si un mouillage est défini (après redémarrage). */
    static void reregisterIfNeeded(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("mooring_prefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("mooring_set", false)) return;
        // Missing keys default to 0 bits, which decode to 0.0, so a set flag without saved
        // coordinates reads as 0,0 and is rejected on the next line.
        double lat = Double.longBitsToDouble(prefs.getLong("mooring_lat_bits", 0));
        double lng = Double.longBitsToDouble(prefs.getLong("mooring_lng_bits", 0));
        if (lat == 0 && lng == 0) return;
        Log.d(TAG, "Re-register geofence après redémarrage");
        registerGeofence(ctx, lat, lng);
    }
}
