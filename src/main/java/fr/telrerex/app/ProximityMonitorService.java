/*
 * Keeps a foreground service running while a trace is active, follows the device position through
 * fused location updates, and measures each fix against a mooring position read once in onCreate
 * from "mooring_prefs". The distance picks one of three bands, and each band sets the update
 * interval, the location priority and the text of the ongoing notification. Once fixes have stayed
 * within 50 m for two minutes while activity recognition reports still or on foot, the service
 * sets "auto_stop_requested" in the trace prefs, posts a separate high-importance alert and stops
 * itself five seconds later. The trace "active" flag is checked both on start and on every fix.
 */
package fr.telrerex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import fr.telrerex.marina.R;

/**
 * Service léger pour surveiller la proximité au mouillage pendant une trace.
 * S'arrête quand l'utilisateur est au mouillage (puis notifie).
 *
 * Intervalles GPS adaptatifs :
 * - > 500m → 5 min  (zone portuaire éloignée)
 * - 50-500m → 1 min  (approche)
 * - < 50m → 30s      (au mouillage)
 *
 * Émet une notification native quand immobile au mouillage (HIGH priority).
 */
public class ProximityMonitorService extends Service {
    private static final String TAG = "ProximityMonitor";
    private static final String CHANNEL_ID = "marina_proximity";
    // Canal à part pour l'arrivée : le canal LOW du suivi la rendrait muette.
    private static final String ALERT_CHANNEL_ID = "marina_proximity_alert";
    private static final int NOTIFICATION_ID = 9002;
    // Rayon "au mouillage".
    private static final float MOORING_RANGE_M = 50f;
    private static final float CLOSE_RANGE_M = 500f; // < 500m = zone portuaire
    private static final long STILL_DELAY_MS = 120_000; // 2 min d'immobilité au mouillage

    private static final long INTERVAL_FAR = 300_000;  // 5 min
    private static final long INTERVAL_MID = 60_000;   // 1 min
    private static final long INTERVAL_NEAR = 30_000;  // 30s

    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;
    private Handler handler;
    /**
     * Zero means the last fix was outside the mooring band. It holds the time of the first fix
     * inside the band and goes back to zero on any fix outside it.
     */
    private long arrivedAtMooringTime = 0;
    /**
     * Makes sure the arrival is handled once per stay inside the band. It is cleared again
     * whenever a fix falls outside 50 m.
     */
    private boolean notifiedArrival = false;
    private double mooringLat = 0;
    private double mooringLng = 0;
    /**
     * Interval of the location request now registered, in ms, with zero meaning none.
     * startLocationUpdates compares against it to avoid registering the same request again.
     */
    private long currentInterval = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        handler = new Handler(Looper.getMainLooper());
        createNotificationChannel();

        // Charger la position du mouillage
        SharedPreferences mp = getSharedPreferences("mooring_prefs", MODE_PRIVATE);
        // The coordinates are stored as the raw bits of a double in a long. The default of 0
        // decodes to 0.0, which onStartCommand treats as "no mooring saved".
        mooringLat = Double.longBitsToDouble(mp.getLong("mooring_lat_bits", 0));
        mooringLng = Double.longBitsToDouble(mp.getLong("mooring_lng_bits", 0));

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                if (result == null) return;
                Location loc = result.getLastLocation();
                if (loc == null) return;
                onLocationUpdate(loc);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences tracePrefs = WidgetHelper.getTracePrefs(this);
        if (!tracePrefs.getBoolean("active", false)) {
            Log.d(TAG, "Trace plus active, arrêt immédiat");
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, buildNotification("Retour au mouillage en cours..."));
        // Both values exactly zero means neither preference was found. The service stops, but only
        // after startForeground has already been called above.
        if (mooringLat == 0 && mooringLng == 0) {
            Log.w(TAG, "Pas de position mouillage, arrêt");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Always starts in the far band. The first fix then switches to the band that matches the
        // real distance, because currentInterval is zero after onCreate or onDestroy.
        startLocationUpdates(INTERVAL_FAR, Priority.PRIORITY_BALANCED_POWER_ACCURACY);
        return START_STICKY;
    }

    private void onLocationUpdate(Location loc) {
        SharedPreferences tracePrefs = WidgetHelper.getTracePrefs(this);
        if (!tracePrefs.getBoolean("active", false)) {
            // Trace stoppée ailleurs : le service n'a plus de raison de tourner.
            Log.d(TAG, "Trace arrêtée manuellement, stop monitoring");
            stopSelf();
            return;
        }

        // distanceBetween writes the distance in metres into results[0].
        float[] results = new float[1];
        Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), mooringLat, mooringLng, results);
        float distM = results[0];
        String act = ActivityRecognitionReceiver.activityName(
                ActivityRecognitionReceiver.getCurrentActivity(this));
        Log.d(TAG, String.format("Distance mouillage: %.0fm, activité: %s", distM, act));

        // Examples: at 800 m the fix falls in the far band (5 min, balanced power), at 200 m in
        // the mid band (1 min, high accuracy), and at 30 m in the near band (30 s, high accuracy).
        if (distM > CLOSE_RANGE_M) {
            // Loin du mouillage → intervalle long
            startLocationUpdates(INTERVAL_FAR, Priority.PRIORITY_BALANCED_POWER_ACCURACY);
            arrivedAtMooringTime = 0;
            notifiedArrival = false;
            updateNotification("Zone portuaire — " + Math.round(distM) + "m");
        } else if (distM > MOORING_RANGE_M) {
            // Approche du mouillage → intervalle moyen
            startLocationUpdates(INTERVAL_MID, Priority.PRIORITY_HIGH_ACCURACY);
            arrivedAtMooringTime = 0;
            notifiedArrival = false;
            updateNotification("Approche — " + Math.round(distM) + "m du mouillage");
        } else {
            // Au mouillage → intervalle court + surveiller l'immobilité
            startLocationUpdates(INTERVAL_NEAR, Priority.PRIORITY_HIGH_ACCURACY);

            // Set only on entry, so the timer runs from the first fix inside 50 m. For example,
            // entering at t=0 with fixes about every 30 s, the first fix at or after t=120 s that
            // is still or on foot triggers the arrival.
            if (arrivedAtMooringTime == 0) {
                arrivedAtMooringTime = System.currentTimeMillis();
            }

            // Being on foot counts as still, so walking around the mooring does not hold back the
            // arrival.
            boolean still = ActivityRecognitionReceiver.isStill(this)
                    || ActivityRecognitionReceiver.isOnFoot(this);
            // Arrivée validée après STILL_DELAY_MS au mouillage, immobile ou à pied :
            // demande d'arrêt de la trace, notif, puis arrêt du service.
            if (System.currentTimeMillis() - arrivedAtMooringTime >= STILL_DELAY_MS
                    && still && !notifiedArrival) {
                notifiedArrival = true;
                // The trace is not stopped here. The service only raises this flag and calls
                // notifyTraceChanged.
                WidgetHelper.getTracePrefs(this).edit().putBoolean("auto_stop_requested", true).apply();
                sendArrivalNotification("Trace arrêtée — vous êtes au mouillage \u2693");
                TraceWidgetProvider.notifyTraceChanged(this);
                // Fixes that arrive during the five-second delay take the else branch, because
                // notifiedArrival is now true, so they only update the ongoing text.
                handler.postDelayed(() -> stopSelf(), 5000);
            } else {
                updateNotification("Au mouillage — " + Math.round(distM) + "m"
                    + (still ? " (immobile)" : " (en mouvement)"));
            }
        }
    }

    private void startLocationUpdates(long intervalMs, int priority) {
        // Priority is not compared, but every shown call pairs each interval with a single
        // priority, so checking the interval is enough.
        if (intervalMs == currentInterval) return; // déjà au bon intervalle
        currentInterval = intervalMs;

        // For example, a 60 s interval allows fixes as often as every 30 s and batched delivery up
        // to 120 s late.
        LocationRequest request = new LocationRequest.Builder(priority, intervalMs)
            .setMinUpdateIntervalMillis(intervalMs / 2)
            .setMaxUpdateDelayMillis(intervalMs * 2)
            .build();

        try {
            // Removing the old request first leaves only the new interval active on this callback.
            fusedClient.removeLocationUpdates(locationCallback);
            fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
            Log.d(TAG, "GPS interval=" + (intervalMs / 1000) + "s");
        } catch (SecurityException e) {
            Log.e(TAG, "Permission GPS manquante", e);
        }
    }

    private void sendArrivalNotification(String message) {
        // Opens MainActivity with the map URL as the intent data. CLEAR_TOP brings an existing
        // instance to the front instead of stacking a new one.
        Intent tapIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(WidgetHelper.baseUrl() + "/public/marina/map.php"));
        tapIntent.setClass(this, MainActivity.class);
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, tapIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif = new NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setContentTitle("⚓ Mouillage")
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // A different id from the ongoing notification, so later text updates do not overwrite the
        // alert. It also stays visible after the foreground notification goes away when the
        // service stops.
        if (nm != null) nm.notify(NOTIFICATION_ID + 1, notif);
    }

    /**
     * Builds the ongoing low-priority notification that serves both startForeground and the later
     * text updates.
     */
    private Notification buildNotification(String text) {
        Intent tapIntent = new Intent(this, MainActivity.class);
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, tapIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Marina")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    private void updateNotification(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Reusing NOTIFICATION_ID replaces the foreground notification's text in place.
        if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification(text));
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26 on. Creating a channel whose id already exists leaves
        // its importance unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Proximité mouillage", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Détection d'approche du mouillage");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
            // The alert channel is HIGH so the arrival can make a sound, while the tracking
            // channel stays LOW.
            if (nm != null) nm.createNotificationChannel(new NotificationChannel(
                ALERT_CHANNEL_ID, "Arrivée au mouillage", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fusedClient != null && locationCallback != null) {
            // Both objects are set in onCreate, and the check guards the case where onCreate never
            // completed.
            fusedClient.removeLocationUpdates(locationCallback);
        }
        // Resetting the interval lets a later start register location updates again instead of
        // treating them as already running.
        currentInterval = 0;
        Log.d(TAG, "ProximityMonitor arrêté");
    }
}
