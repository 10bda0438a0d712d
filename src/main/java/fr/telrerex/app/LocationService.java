/*
 * Runs a foreground service that asks the fused location provider for fixes in a "low" or "high"
 * mode. Each fix is written to the trace preferences as speed in knots, latitude and longitude,
 * and passed to one static listener. While a trace session is active the fix is also added to
 * PendingLogbookStore with a rising sequence number, and TraceSyncWorker is scheduled at most once
 * a minute. Static fields tie the static API to the running service: sInstance makes the frequency
 * requests reach it, and the session saved in preferences lets onCreate resume buffering after the
 * process is killed.
 */
package fr.telrerex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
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

public class LocationService extends Service {

    private static final String TAG        = "MarinaLocation";
    private static final String CHANNEL_ID = "marina_location";
    private static final int    NOTIFICATION_ID = 9001;

    public interface LocationListener {
        void onLocation(double lat, double lng, float speedMs, float bearing, float accuracy);
    }

    /**
     * A single listener slot; each setLocationListener call replaces the previous one, and null
     * stops the forwarding.
     */
    private static LocationListener sListener;
    private static LocationService   sInstance;

    // ── Tampon de trace ─────────────────────────────────────────────────────
    // Quand une session de trace est suivie, les points GPS sont également
    // écrits dans le tampon local. La synchro passe par TraceSyncWorker.
    private static volatile String sTraceSession = null;
    /**
     * The sequence number for the next buffered point; it continues from the largest number
     * already stored for the session.
     */
    private static long sTraceSeq = 0;
    /**
     * Time of the last scheduled sync; starting at 0 makes the first buffered point schedule a
     * sync right away.
     */
    private static long sLastTraceSync = 0;
    private static final long TRACE_SYNC_THROTTLE_MS = 60_000; // pas plus d'1 sync/min
    private PendingLogbookStore traceStore;

    public static void setLocationListener(LocationListener listener) {
        sListener = listener;
    }

    /**
     * Does nothing when the service is not running; the mode is then only set by the next start
     * intent.
     */
    public static void requestHighFrequency() {
        if (sInstance != null) sInstance.switchMode("high");
    }

    public static void requestLowFrequency() {
        if (sInstance != null) sInstance.switchMode("low");
    }

    /**
     * Démarre l'enregistrement tampon des points de trace pour une session.
     * Reprend le compteur seq existant pour la même session et persiste
     * l'état dans SharedPreferences pour survivre au kill du processus.
     */
    public static void startTraceBuffer(Context ctx, String session, String mode) {
        // An empty or null session is ignored, and any current session stays active.
        if (session == null || session.isEmpty()) return;
        sTraceSession = session;
        // Reprendre à (max seq existant + 1) pour cette session (compteur persistant).
        try {
            PendingLogbookStore st = new PendingLogbookStore(ctx);
            long maxSeq = st.traceMaxSeq(session);
            // If the store already holds points up to seq 41 for this session, buffering resumes
            // at 42; if the store read throws, numbering restarts at 0.
            sTraceSeq = maxSeq + 1;
        } catch (Throwable ignored) { sTraceSeq = 0; }
        // Persiste l'état pour reprise à froid.
        SharedPreferences p = WidgetHelper.getTracePrefs(ctx);
        // A missing or empty mode is stored as "boat", also under the session for TraceSyncWorker.
        String m = (mode != null && !mode.isEmpty()) ? mode : "boat";
        // Saving active_trace_session is what lets onCreate resume this session after a process
        // restart.
        p.edit().putString("active_trace_session", session)
                .putString("trace_mode", m).putString("trace_mode_" + session, m).apply();
    }

    /** Arrête l'enregistrement tampon et planifie une synchro. */
    public static void stopTraceBuffer(Context ctx) {
        // Clearing the static field stops buffering at once; fixes that arrive afterwards only
        // update the preferences and the listener.
        sTraceSession = null;
        // Efface l'état persistant.
        WidgetHelper.getTracePrefs(ctx).edit().remove("active_trace_session").apply();
        // Schedules a sync right away, ignoring the one-minute limit, so that the last points get
        // sent.
        TraceSyncWorker.planifier(ctx);
    }

    private FusedLocationProviderClient fusedClient;
    private LocationCallback            locationCallback;
    /**
     * Any value other than "high" is treated as low frequency by startLocationUpdates.
     */
    private String                      mode = "low"; // "low" | "high"

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        createNotificationChannel();
        traceStore = new PendingLogbookStore(this);

        // Reprend une session de trace persistée après un kill du processus (auto-reprise).
        try {
            SharedPreferences p = WidgetHelper.getTracePrefs(this);
            String s = p.getString("active_trace_session", null);
            if (s != null && !s.isEmpty()) {
                sTraceSession = s;
                // Uses the same max-plus-one rule as startTraceBuffer, so resumed points never
                // reuse a stored sequence number.
                sTraceSeq = traceStore.traceMaxSeq(s) + 1;
                Log.d(TAG, "reprise tampon trace session=" + s + " seq=" + sTraceSeq);
            }
        } catch (Throwable ignored) { /* pas de trace à reprendre */ }

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                // A result that is null or has no last location is skipped entirely, so the
                // preferences and the listener are not touched.
                if (result == null) return;
                Location loc = result.getLastLocation();
                if (loc == null) return;
                Log.d(TAG, "Position: " + loc.getLatitude() + ", " + loc.getLongitude()
                    + " speed=" + loc.getSpeed() + " acc=" + loc.getAccuracy());

                // Converts the provider's m/s to knots; 5 m/s gives about 9.72 kn.
                float speedKn = loc.getSpeed() * 1.94384f;
                SharedPreferences prefs = WidgetHelper.getTracePrefs(LocationService.this);
                prefs.edit()
                    .putFloat("speed_kn", speedKn)
                    .putFloat("lat", (float) loc.getLatitude())
                    .putFloat("lng", (float) loc.getLongitude())
                    .apply();
                // Le widget Trace suit la vitesse pendant une session de trace.
                if (sTraceSession != null) TraceWidgetProvider.notifyTraceChanged(LocationService.this);

                // Notifier le listener
                if (sListener != null) {
                    // Gets the raw speed in m/s, not the knots value stored above.
                    sListener.onLocation(
                        loc.getLatitude(),
                        loc.getLongitude(),
                        loc.getSpeed(),
                        loc.getBearing(),
                        loc.getAccuracy()
                    );
                }

                // Tampon de trace : chaque point est persisté localement,
                // la synchro est planifiée au plus une fois par minute.
                final String traceSess = sTraceSession;
                // Uses a local copy of the volatile session, so a stop from another thread during
                // the callback cannot turn it null between the check and the enqueue.
                if (traceSess != null && traceStore != null) {
                    try {
                        // Falls back to the current time when the fix carries no timestamp (0).
                        long tMs = loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis();
                        // The post-increment uses the current number and then advances it; updates
                        // are delivered on the main looper, so this counter is only changed on one
                        // thread.
                        traceStore.enqueueTracePoint(traceSess, sTraceSeq++,
                            loc.getLatitude(), loc.getLongitude(), tMs, loc.getSpeed());
                        long now = System.currentTimeMillis();
                        // With a sync at t, a point at t+30s schedules nothing and a point at
                        // t+61s schedules the next one.
                        if (now - sLastTraceSync >= TRACE_SYNC_THROTTLE_MS) {
                            sLastTraceSync = now;
                            TraceSyncWorker.planifier(LocationService.this);
                        }
                    } catch (Throwable t) { Log.e(TAG, "tampon trace: " + t.getMessage()); }
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On a sticky restart the intent is null and the current mode is kept; a non-null intent
        // without a mode extra resets it to "low".
        if (intent != null) {
            String m = intent.getStringExtra("mode");
            mode = (m != null) ? m : "low";
        }

        Notification notification = buildNotification();
        // The service becomes foreground with its notification before it asks for location
        // updates.
        startForeground(NOTIFICATION_ID, notification);

        startLocationUpdates();
        // START_STICKY has the system restart the service after it is killed, which leads into the
        // null-intent case above.
        return START_STICKY;
    }

    private void startLocationUpdates() {
        long interval, minInterval, maxDelay;
        int priority;

        // High mode asks for a fix every second (at least 500 ms apart) with no batching; low mode
        // asks every 30 s (at least 15 s apart) and lets fixes be batched for up to 60 s.
        if ("high".equals(mode)) {
            interval    = 1000;
            minInterval = 500;
            maxDelay    = 0;
            priority    = Priority.PRIORITY_HIGH_ACCURACY;
        } else {
            interval    = 30000;
            minInterval = 15000;
            maxDelay    = 60000;
            priority    = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        }

        LocationRequest request = new LocationRequest.Builder(priority, interval)
            .setMinUpdateIntervalMillis(minInterval)
            .setMaxUpdateDelayMillis(maxDelay)
            .build();

        try {
            // The earlier request for the same callback is removed first, so after a mode switch
            // only the new intervals apply.
            fusedClient.removeLocationUpdates(locationCallback);
            // Passing the main looper makes the callback run on the main thread.
            fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
            Log.d(TAG, "GPS démarré mode=" + mode + " interval=" + interval + "ms");
        } catch (SecurityException e) {
            Log.e(TAG, "Permission GPS manquante", e);
        }
    }

    /** Change le mode GPS sans recréer le service — bascule mode + intervalle. */
    private void switchMode(String newMode) {
        // Asking for the mode already in use does not restart updates or touch the notification.
        if (newMode.equals(mode)) return;
        mode = newMode;
        startLocationUpdates();
        // Mettre à jour le texte de la notification pour refléter le nouveau mode
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Posting again under the same id replaces the foreground notification's text in place.
        if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
    }

    private Notification buildNotification() {
        Intent tapIntent = new Intent(this, MainActivity.class);
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String text = "high".equals(mode) ? "GPS haute précision actif" : "Position en arrière-plan";

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Marina")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the channel id given to
        // the builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Localisation GPS", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Permet le suivi GPS en arrière-plan");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the instance makes later frequency requests do nothing until the service is
        // created again.
        sInstance = null;
        if (fusedClient != null && locationCallback != null) {
            fusedClient.removeLocationUpdates(locationCallback);
        }
        Log.d(TAG, "Service GPS arrêté");
    }
}
