/*
 * Watches for a possible departure to sea from the saved mooring. Each start runs the service in
 * the foreground, and the first start collects GPS fixes and step-counter readings into fields.
 * Two checks are then posted on the main-thread handler. At 45 s, onConfirm ends the watch on
 * walking or road speed, and records a port exit if the user was at the boat. It also ends the
 * watch below 50 m of movement, and shows a soft prompt only with proof of leaving: the gate flag
 * or a coast crossing. At 150 s, onPersist needs 500 m from the mooring plus proof before it fires
 * the insistent alarm and schedules the 10-minute follow-up broadcast; stopEverything sets the
 * finished flag that makes later timer callbacks return at once.
 */
package fr.telrerex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.os.IBinder;
import android.os.Handler;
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
 * Surveillance d'un possible départ en mer depuis le mouillage.
 *
 * Fenêtres de surveillance :
 *   t=0s  : GPS plein régime + podomètre
 *   t=45s : CONFIRM — marche (AR)/pas(≥12)/vitesse(>20km/h) → pas un départ
 *   t=150s: PERSIST — ≥500 m du mouillage + preuve de sortie → alarme forte + Salvo 2 à 10 min
 */
public class DepartureWatchService extends Service {

    private static final String TAG = "DepartureWatch";

    /**
     * Minimum distance between the first and the latest fix at CONFIRM; below it the watch treats
     * the phone as stationary and stops.
     */
    private static final float  MIN_MOVE_M         = 50f;
    private static final long   CONFIRM_DELAY_MS   = 45_000L;
    private static final long   PERSIST_DELAY_MS   = 150_000L;
    /**
     * Measured from the stored mooring, not from the first fix, and checked only at PERSIST.
     */
    private static final float  MIN_DEPART_M       = 500f;
    /**
     * After the alarm fires, this long passes before it is cancelled and the watch stops.
     */
    private static final long   ALARM_DURATION_MS  = 60_000L;

    // ── Timings Salvo 2 ───────────────────────────────────────────────────────
    private static final long   SALVO2_DELAY_MS    = 600_000L; // 10 min après le PERSIST

    /**
     * A step delta since the baseline at or above this count is treated as walking at CONFIRM; for
     * example, readings of 10400 then 10415 give 15, which ends the watch.
     */
    private static final int    WALK_STEPS         = 12;
    /**
     * GPS speeds are in m/s, so this ceiling is compared with maxSpeedMs directly; one fix above
     * it is enough to rule out a departure by sea.
     */
    private static final float  MAX_PORT_SPEED_MS = 5.56f; // ≈ 20 km/h

    // Options de son proposées par l'app
    private static final String[][] SOUND_OPTIONS = {
        { "corne",  "Corne de brume",   "notif_corne"  },
        { "cloche", "Cloche de bord",   "notif_cloche" },
        { "bip",    "Bip classique",    "notif_bip"    },
    };

    /**
     * Also sent as the notif_id extra to the dismiss receiver, so the "No" action carries the id
     * of the notification it came from.
     */
    static final int SOFT_NOTIF_ID  = 9004;
    static final int ALARM_NOTIF_ID = 9005; // alarme forte (escalade à 2 min 30)
    /**
     * Id of the low-importance notification that keeps the service in the foreground; its channel
     * is created in onCreate, before any start call needs it.
     */
    private static final int    FG_NOTIF_ID  = 9006;
    private static final String FG_CHANNEL   = "marina_departure_watch";

    private FusedLocationProviderClient fusedClient;
    private LocationCallback            locationCallback;
    /**
     * Runs on the main looper; the timers and the location callback both run there, so the fields
     * below are read and written on one thread.
     */
    private Handler                     handler;

    /**
     * firstLoc is the reference for the CONFIRM movement check, and lastLoc is used by both
     * checks; null means no fix has arrived yet.
     */
    private Location firstLoc;
    private Location lastLoc;

    /**
     * Only ever raised, so one fast fix during the first 45 s is remembered even if later fixes
     * are slow.
     */
    private float        maxSpeedMs    = 0f;
    /**
     * The -1 sentinel means no reading yet; the step counter reports a running total, so only the
     * difference with this first value counts.
     */
    private long         stepBaseline  = -1L; // podomètre au départ
    private long         stepLatest    = -1L; // podomètre récent
    /**
     * Stops PERSIST from showing the soft prompt and syncing a second time once CONFIRM has done
     * it.
     */
    private boolean      softShown     = false;
    private boolean      finished      = false;
    private boolean      started       = false; // podomètre, GPS et minuteries lancés
    private SensorManager        sensorManager;
    private Sensor               stepSensor;
    private SensorEventListener  stepListener;

    /**
     * Loaded once in onCreate and used as the origin for the PERSIST distance and for both
     * coast-crossing checks.
     */
    private double mooringLat, mooringLng;

    @Override
    public void onCreate() {
        super.onCreate();
        fusedClient   = LocationServices.getFusedLocationProviderClient(this);
        handler       = new Handler(Looper.getMainLooper());
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        createFgChannel();

        // SharedPreferences has no double type, so the coordinates are stored as raw long bits to
        // keep full precision; a missing key reads as 0L, which decodes to 0.0.
        SharedPreferences mp = getSharedPreferences("mooring_prefs", MODE_PRIVATE);
        mooringLat = Double.longBitsToDouble(mp.getLong("mooring_lat_bits", 0L));
        mooringLng = Double.longBitsToDouble(mp.getLong("mooring_lng_bits", 0L));

        // Only the newest location of each batch is kept, because the checks need just the first
        // fix, the latest fix and the top speed.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult r) {
                if (r == null) return;
                Location loc = r.getLastLocation();
                if (loc == null) return;
                // Premier fix = référence du déplacement, jamais écrasé.
                if (firstLoc == null) firstLoc = loc;
                lastLoc = loc;
                // Vitesse maximale observée pendant la surveillance
                if (loc.hasSpeed() && loc.getSpeed() > maxSpeedMs)
                    maxSpeedMs = loc.getSpeed();
            }
        };
    }

    /**
     * Checks run in order: an active trace or a missing mooring stop the service before it enters
     * the foreground; otherwise it becomes foreground and, on the first start only, launches the
     * sensors and timers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Trace active → stop immédiat
        SharedPreferences traceP = WidgetHelper.getTracePrefs(this);
        // A trace that is already recording makes departure detection pointless, so the service
        // stops at once.
        if (traceP.getBoolean("active", false)) {
            Log.d(TAG, "Trace active → abort immédiat");
            stopEverything();
            return START_NOT_STICKY;
        }

        // Both coordinates at 0.0 match the default read in onCreate, which means no mooring is
        // saved and there is nothing to measure from.
        if (mooringLat == 0 && mooringLng == 0) { stopEverything(); return START_NOT_STICKY; }

        // Called on every start, even a repeated one, so each start request is answered with the
        // foreground notification before the started guard returns.
        startForegroundCompat();
        // Un 2e start pendant la surveillance ne double ni l'écouteur de pas ni les minuteries.
        if (started) return START_NOT_STICKY;
        // Both delays count from this first start, so PERSIST runs 105 s after CONFIRM (150 − 45);
        // sensors and GPS start first so readings build up from t=0.
        started = true;
        startSensors();
        startLocation();

        // Salvo 1a — Confirm (45s)
        handler.postDelayed(this::onConfirm, CONFIRM_DELAY_MS);
        // Salvo 1b — Persist (150s)
        handler.postDelayed(this::onPersist, PERSIST_DELAY_MS);
        return START_NOT_STICKY;
    }

    // ── Salvo 1a : Confirm (45s) ───────────────────────────────────────────────
    private void onConfirm() {
        // finished is checked first, so a callback that ran after stopEverything does nothing;
        // aborted() then picks up a dismissal or a trace started since the watch began.
        if (finished) return;
        if (aborted()) { stopEverything(); return; }
        Diag.log(this, "conf_start");

        boolean walkingAr = ActivityRecognitionReceiver.isTerrestrialFreshConfident(this);
        // Stays 0 when there is no step counter or no event yet, so on such devices only activity
        // recognition and speed can show walking.
        int steps = (stepBaseline >= 0 && stepLatest >= 0)
            ? (int)(stepLatest - stepBaseline) : 0;
        boolean tooFast = maxSpeedMs > MAX_PORT_SPEED_MS;

        Log.d(TAG, "CONFIRM: walkingAr=" + walkingAr + " steps=" + steps
            + " maxSpeed=" + String.format("%.1f", maxSpeedMs) + "m/s tooFast=" + tooFast);

        // Any one of the three signals is enough to decide the movement was on land.
        if (walkingAr || steps >= WALK_STEPS || tooFast) {
            Log.d(TAG, "Pas un départ en mer → fin de visite au port ?");
            // Déplacement terrestre : si on était au bateau, on consigne 'out'.
            SharedPreferences p = getSharedPreferences("mooring_prefs", MODE_PRIVATE);
            boolean atBoat = p.getBoolean("at_boat", false);
            Diag.log(this, atBoat ? "conf_out_prompt" : "conf_out_noatboat");
            // Records the exit once and clears at_boat, so a later watch does not record "out"
            // again.
            if (atBoat) {
                PortVisitReceiver.consign(this, "out");
                p.edit().putBoolean("at_boat", false).apply();
            }
            stopEverything();
            return;
        }

        // Vitesse/pas OK → vérifier déplacement ET la PREUVE de sortie réelle.
        float moved = 0f;
        // The distance is from the first fix to the latest one, not from the mooring; with a
        // missing fix it stays 0 and the next test stops the watch.
        if (firstLoc != null && lastLoc != null) {
            float[] dd = new float[1];
            Location.distanceBetween(firstLoc.getLatitude(), firstLoc.getLongitude(),
                lastLoc.getLatitude(), lastLoc.getLongitude(), dd);
            moved = dd[0];
        }
        Log.d(TAG, "CONFIRM move: moved=" + Math.round(moved) + "m (seuil 50m)");

        // For example, 30 m moved between fixes ends the watch here without any notification, and
        // PERSIST never runs.
        if (moved < MIN_MOVE_M || lastLoc == null) {
            // Immobile / aucun éloignement réel → pas un départ en mer, on arrête tout.
            Log.d(TAG, "Immobile / aucun éloignement → PAS un départ en mer, abort (aucun push)");
            stopEverything();
            return;
        }

        // Preuve de sortie : ligne franchie (gate_dehors) ou côte franchie.
        // Sans preuve, pas de push ; la surveillance continue jusqu'au PERSIST.
        boolean porteFranchie = getSharedPreferences("mooring_prefs", MODE_PRIVATE)
            .getBoolean("gate_dehors", false);
        // The gate flag is read first; the coast-crossing test from the mooring to the latest fix
        // runs only when that flag is false.
        boolean preuve = porteFranchie;
        if (!preuve && lastLoc != null) {
            preuve = WaterTile.crossesCoast(this, mooringLat, mooringLng,
                    lastLoc.getLatitude(), lastLoc.getLongitude());
            if (preuve) Log.d(TAG, "CONFIRM: pas de ligne franchie, mais côte franchie → preuve d'eau");
        }
        // Returns without stopping, so GPS, the step listener and the PERSIST timer keep running
        // and the later check can still confirm.
        if (!preuve) {
            Log.d(TAG, "CONFIRM: aucune preuve de sortie (ni ligne, ni eau) → pas de push, on attend la persistance");
            Diag.log(this, "conf_no_proof", Math.round(moved));
            return;
        }

        // Éloigné ET sortie prouvée → notif douce
        showSoftNotif();
        // Set even when showSoftNotif posted nothing because of the usage profile, so PERSIST does
        // not try again.
        softShown = true;
        // Marquer la suggestion pour l'historique trace
        SharedPreferences prefs = getSharedPreferences("mooring_prefs", MODE_PRIVATE);
        // The flag and its time are stored for the trace history; the same two keys are written by
        // the PERSIST catch-up.
        prefs.edit()
            .putBoolean("suggest_trace_start", true)
            .putLong("suggest_trace_start_ts", System.currentTimeMillis())
            .apply();
        // Runs on its own thread and returns at once, so the main-thread timers are not held up by
        // the network.
        syncDepartureToServer(this);
        // Salvo 2 = alarme forte (planifiée au PERSIST).
    }

    // ── Salvo 1b : Persist (t=150s) ───────────────────────────────────────────
    private void onPersist() {
        // Same guards as CONFIRM; when CONFIRM has already stopped the watch, finished makes this
        // a no-op.
        if (finished) return;
        if (aborted()) { stopEverything(); return; }
        if (lastLoc == null) { Log.d(TAG, "PERSIST: pas de fix GPS → pas d'alarme"); stopEverything(); return; }

        // Unlike CONFIRM, this distance runs from the stored mooring: 620 m with the gate flag set
        // fires the alarm, while 480 m with a coast crossing stops the watch.
        float[] res = new float[1];
        Location.distanceBetween(mooringLat, mooringLng,
            lastLoc.getLatitude(), lastLoc.getLongitude(), res);
        float dist = res[0];
        // Preuve de sortie : porte franchie ou côte franchie.
        boolean water  = WaterTile.crossesCoast(this, mooringLat, mooringLng,
            lastLoc.getLatitude(), lastLoc.getLongitude());
        boolean porteFranchie = getSharedPreferences("mooring_prefs", MODE_PRIVATE)
            .getBoolean("gate_dehors", false);
        boolean preuve = porteFranchie || water;

        Log.d(TAG, "PERSIST: dist=" + Math.round(dist) + "m water=" + water
            + " porte=" + porteFranchie);

        // Distance and proof must both hold; either one alone ends the watch without an alarm.
        if (dist >= MIN_DEPART_M && preuve) {
            // Rattrapage : preuve arrivée après le CONFIRM → push doux différé.
            if (!softShown) {
                Log.d(TAG, "PERSIST: preuve tardive → push doux différé");
                showSoftNotif();
                softShown = true;
                getSharedPreferences("mooring_prefs", MODE_PRIVATE).edit()
                    .putBoolean("suggest_trace_start", true)
                    .putLong("suggest_trace_start_ts", System.currentTimeMillis())
                    .apply();
                syncDepartureToServer(this);
            }
            // Ici seulement : départ en mer confirmé → alarme forte + Salvo 2.
            fireAlarm(this);
            scheduleSalvo2(); // Salvo 2 dans 10 min
            // Salvo 2 is held by AlarmManager, not the handler, so removeCallbacksAndMessages in
            // stopEverything does not cancel it.
            handler.postDelayed(() -> { cancelAlarm(this); stopEverything(); }, ALARM_DURATION_MS);
        } else {
            Log.d(TAG, "Pas assez éloigné ou aucune preuve de sortie → pas d'alarme");
            stopEverything();
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private boolean aborted() {
        // Read fresh at each check, so a dismissal or a trace start during the watch takes effect
        // at the next tick.
        SharedPreferences p = getSharedPreferences("mooring_prefs", MODE_PRIVATE);
        // Départ refusé par l'utilisateur ou trace déjà active → on coupe tout
        boolean dismissed = p.getBoolean("departure_dismissed", false);
        boolean traceActive = WidgetHelper.getTracePrefs(this)
                .getBoolean("active", false);
        return dismissed || traceActive;
    }

    private void scheduleSalvo2() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(this, DepartureAlarmReceiver.class);
        i.setAction(DepartureAlarmReceiver.ACTION_SALVO2);
        // With a fixed request code and FLAG_UPDATE_CURRENT, the same PendingIntent is reused, so
        // a new schedule replaces any pending Salvo 2 instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(this, DepartureAlarmReceiver.REQ_SALVO2, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long at = System.currentTimeMillis() + SALVO2_DELAY_MS;
        try {
            // Wall-clock time with a wakeup type; the "while idle" variant may still fire in Doze,
            // but delivery time is not exact.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            Log.d(TAG, "Salvo 2 planifiée dans 10 min");
        } catch (Exception e) {
            Log.e(TAG, "scheduleSalvo2: " + e.getMessage());
        }
    }

    /**
     * Without a step counter no listener is registered, and the step count stays 0 at CONFIRM.
     */
    private void startSensors() {
        if (sensorManager == null) return;
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepSensor == null) { Log.d(TAG, "Pas de step counter"); return; }
        stepListener = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent e) {
                long v = (long) e.values[0];
                // The first event fixes the baseline, and later events only move stepLatest
                // forward.
                if (stepBaseline < 0) stepBaseline = v;
                stepLatest = v;
            }
            @Override public void onAccuracyChanged(Sensor s, int a) {}
        };
        sensorManager.registerListener(stepListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void startLocation() {
        // High accuracy, nominally every 10 s and at most every 5 s, so about 4 to 9 fixes arrive
        // before CONFIRM.
        LocationRequest req = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000L)
            .setMinUpdateIntervalMillis(5_000L).build();
        try {
            fusedClient.requestLocationUpdates(req, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "Permission GPS manquante", e);
        }
    }

    // ── Notif douce (après Salvo 1) ───────────────────────────────────────────
    // Le texte et les actions suivent le réglage de trace automatique.
    private void showSoftNotif() {
        if (!UsageProfile.proposerDepart(this)) {
            Log.d(TAG, "profil d'usage : proposition de départ désactivée → pas de notif");
            return;
        }

        // A channel's sound can't be changed once it is created, so each sound choice has its own
        // channel, and the stored key selects it.
        String chosenSound = getSharedPreferences("marina_prefs", MODE_PRIVATE)
            .getString("notif_sound", "corne");
        String channelId = "marina_proximity_" + chosenSound;
        ensureSoftChannels();

        // Request codes 5000/5001 differ from the alarm's 5010/5011; extras are not part of
        // PendingIntent identity, so a shared code would overwrite the other notification's
        // notif_id.
        PendingIntent yesPI = yesPendingIntent(this, 5000);
        Intent noIntent = new Intent(this, MooringSuggestDismissReceiver.class);
        noIntent.putExtra("notif_id", SOFT_NOTIF_ID);
        PendingIntent noPI = PendingIntent.getBroadcast(this, 5001, noIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // With automatic tracing on, the text says the trace has started and "No" becomes
        // "Cancel"; otherwise it asks the user.
        boolean auto = Automations.traceAuto(this);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(yesPI)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
        if (auto) {
            b.setContentTitle("🧭 Trace démarrée")
             .setContentText("Ta trace de navigation a démarré — ouvre l'app pour la suivre.")
             .addAction(0, "❌ Annuler", noPI)
             .addAction(0, "Ouvrir", yesPI);
        } else {
            b.setContentTitle("⛵ Départ en mer ?")
             .setContentText("Vous quittez le mouillage — démarrer une trace ?")
             .addAction(0, "❌ Non", noPI)
             .addAction(0, "✓ Démarrer la trace", yesPI);
        }

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(SOFT_NOTIF_ID, b.build());
    }

    /** Crée les canaux proximité (un par son). */
    private void ensureSoftChannels() {
        // Channels exist only from API 26; below that, the channel id passed to the builder is
        // ignored.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        AudioAttributes audioAttr = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        for (String[] opt : SOUND_OPTIONS) {
            String cId = "marina_proximity_" + opt[0];
            NotificationChannel channel = new NotificationChannel(
                cId, "Mouillage & Traces — " + opt[1], NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Suggestions de trace automatiques (" + opt[1] + ")");
            // getIdentifier returns 0 when the raw sound is missing, and the channel then keeps
            // the default notification sound.
            int soundRes = getResources().getIdentifier(opt[2], "raw", getPackageName());
            if (soundRes != 0)
                channel.setSound(
                    android.net.Uri.parse("android.resource://" + getPackageName() + "/" + soundRes),
                    audioAttr);
            channel.enableVibration(true);
            // Pattern in ms: no delay, vibrate 300, pause 200, vibrate 300.
            channel.setVibrationPattern(new long[]{0, 300, 200, 300});
            nm.createNotificationChannel(channel);
        }
    }

    // ── Alarme forte (escalade t=150s) ────────────────────────────────────────
    static void fireAlarm(Context ctx) {
        // Profil d'usage sans proposition de départ → pas d'alarme.
        if (!UsageProfile.proposerDepart(ctx)) {
            Log.d(TAG, "profil d'usage : escalade alarme désactivée");
            return;
        }
        // Static and given a Context, so it works without a service instance; the channel is
        // created again on each call, which leaves an existing channel's sound unchanged.
        String channelId = "marina_departure_alarm";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) {
                AudioAttributes audioAttr = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM).build();
                NotificationChannel channel = new NotificationChannel(
                    channelId, "Départ en mer — alarme", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Alarme forte si départ confirmé sans trace");
                int soundRes = ctx.getResources().getIdentifier("notif_corne", "raw", ctx.getPackageName());
                if (soundRes != 0)
                    channel.setSound(
                        android.net.Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundRes),
                        audioAttr);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0, 600, 300, 600, 300, 600});
                nm.createNotificationChannel(channel);
            }
        }

        // Separate request codes from the soft notification keep the two yes/no pairs distinct.
        PendingIntent yesPI = yesPendingIntent(ctx, 5010);
        Intent noIntent = new Intent(ctx, MooringSuggestDismissReceiver.class);
        noIntent.putExtra("notif_id", ALARM_NOTIF_ID);
        PendingIntent noPI = PendingIntent.getBroadcast(ctx, 5011, noIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The notification is ongoing and not auto-cancelled, so it stays until it is cancelled by
        // id, and the full-screen intent can open the app over the lock screen.
        Notification notif = new NotificationCompat.Builder(ctx, channelId)
            .setContentTitle("⛵ Départ en mer confirmé")
            .setContentText("Vous naviguez sans trace — la démarrer ?")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(yesPI)
            .setFullScreenIntent(yesPI, true)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .addAction(0, "❌ Non", noPI)
            .addAction(0, "✓ Démarrer la trace", yesPI)
            .build();
        // The insistent flag repeats the sound until the notification is cancelled or the shade is
        // opened; cancelAlarm ends it after 60 s.
        notif.flags |= Notification.FLAG_INSISTENT;

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(ALARM_NOTIF_ID, notif);
    }

    static void cancelAlarm(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(ALARM_NOTIF_ID);
    }

    /** PendingIntent "Oui / Ouvrir la trace" : deep link autostart_trace=1. */
    private static PendingIntent yesPendingIntent(Context ctx, int reqCode) {
        // The explicit class makes MainActivity receive the view intent with its URI as data; the
        // URI is not used to find the activity.
        Intent yesIntent = new Intent(Intent.ACTION_VIEW,
            android.net.Uri.parse(WidgetHelper.baseUrl() + "/public/marina/map.php?autostart_trace=1"));
        yesIntent.setClass(ctx, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one, and
        // NEW_TASK allows the launch from outside an activity.
        yesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, reqCode, yesIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * One attempt per call on a new thread, with no retry; errors are only logged.
     */
    static void syncDepartureToServer(final Context ctx) {
        new Thread(() -> {
            try {
                String cookies = android.webkit.CookieManager.getInstance()
                    .getCookie(WidgetHelper.baseUrl());
                // Without a session cookie for the base URL the request is skipped, because the
                // server could not tell which user departed.
                if (cookies == null || cookies.isEmpty()) return;
                java.net.URL url = new java.net.URL(
                    WidgetHelper.baseUrl() + "/api/marina/notify_departure.php");
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) url.openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                c.setRequestProperty("Cookie", cookies);
                c.setRequestProperty("User-Agent", "MarinaApp/1.0");
                c.setDoOutput(true);
                // The body is empty; getResponseCode makes the POST actually run and waits for the
                // reply before disconnecting.
                c.getOutputStream().write(new byte[0]);
                c.getResponseCode();
                c.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "syncDepartureToServer: " + e.getMessage());
            }
        }).start();
    }

    private void startForegroundCompat() {
        Notification n = new NotificationCompat.Builder(this, FG_CHANNEL)
            .setContentTitle("Marina")
            .setContentText("Analyse d'un départ en mer…")
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
        try {
            // From API 29 the foreground type must be given, and location is declared because GPS
            // runs while the service is active.
            if (android.os.Build.VERSION.SDK_INT >= 29)
                startForeground(FG_NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else
                startForeground(FG_NOTIF_ID, n);
        } catch (Exception e) {
            Log.e(TAG, "startForeground: " + e.getMessage());
        }
    }

    private void createFgChannel() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(
            FG_CHANNEL, "Analyse départ", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Analyse d'un possible départ en mer");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    /**
     * Sets finished first, then clears every pending handler task (CONFIRM, PERSIST and the alarm
     * timeout), stops GPS and steps, and leaves the foreground.
     */
    private void stopEverything() {
        finished = true;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (fusedClient != null && locationCallback != null)
            fusedClient.removeLocationUpdates(locationCallback);
        if (sensorManager != null && stepListener != null)
            sensorManager.unregisterListener(stepListener);
        // true also removes the foreground notification; failures are ignored so that stopSelf
        // still runs.
        try { stopForeground(true); } catch (Exception ignored) {}
        stopSelf();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * GPS and the step listener are released again here, covering a destroy that happens without
     * stopEverything.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fusedClient != null && locationCallback != null)
            fusedClient.removeLocationUpdates(locationCallback);
        if (sensorManager != null && stepListener != null)
            sensorManager.unregisterListener(stepListener);
    }
}
