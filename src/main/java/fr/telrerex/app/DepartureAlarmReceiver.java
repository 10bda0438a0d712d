package fr.telrerex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

/**
 * Récepteur de la « 2ᵉ salve » de l'alarme de départ.
 *
 * — ACTION_SALVO2 : si la trace n'est pas active et le départ non annulé,
 *   on vérifie qu'on est à ≥ 500 m du mouillage (dernière position connue),
 *   porte ou côte franchie.
 *   Si oui, on rejoue l'alarme puis on programme son arrêt à +1 min.
 *
 * — ACTION_STOP : arrête l'alarme.
 */
public class DepartureAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "DepartureAlarm";

    public static final String ACTION_SALVO2 = "fr.telrerex.app.DEPARTURE_SALVO2";
    /**
     * cancelSalvo2 must rebuild the same action and request code to match the scheduled
     * PendingIntent.
     */
    public static final int REQ_SALVO2 = 5020;

    public static final String ACTION_STOP = "fr.telrerex.app.DEPARTURE_ALARM_STOP";
    public static final int REQ_STOP = 5021;

    private static final float MIN_DEPART_M = 500f;

    /** Durée de l'alarme avant l'envoi de ACTION_STOP. */
    private static final long ALARM_DURATION_MS = 60_000L;

    @Override public void onReceive(Context ctx, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // STOP is handled before the trace/dismiss checks, so a running alarm can always be ended.
        if (ACTION_STOP.equals(action)) {
            // Fin de l'alarme.
            DepartureWatchService.cancelAlarm(ctx);
            return;
        }
        if (!ACTION_SALVO2.equals(action)) return;

        // Trace active : pas d'alarme.
        SharedPreferences tracePrefs = WidgetHelper.getTracePrefs(ctx);
        boolean traceActive = tracePrefs.getBoolean("active", false);

        // Départ annulé (dismissed) entre-temps ?
        SharedPreferences p = ctx.getSharedPreferences("mooring_prefs", Context.MODE_PRIVATE);
        boolean dismissed = p.getBoolean("departure_dismissed", false);

        if (traceActive || dismissed) {
            Log.d(TAG, "Salvo 2 annulée (trace/dismiss)");
            return;
        }

        // Position du mouillage ; (0, 0) = aucune.
        double mLat = Double.longBitsToDouble(p.getLong("mooring_lat_bits", 0L));
        double mLng = Double.longBitsToDouble(p.getLong("mooring_lng_bits", 0L));
        // A mooring at exactly (0, 0) is treated as no mooring too.
        if (mLat == 0 && mLng == 0) return;

        // goAsync keeps the broadcast alive after onReceive returns. Every path must call finish()
        // once: success (finally), failure, or SecurityException.
        final PendingResult pending = goAsync();
        try {
            FusedLocationProviderClient f = LocationServices.getFusedLocationProviderClient(ctx);
            f.getLastLocation()
                .addOnSuccessListener(loc -> {
                    try {
                        if (loc == null) { Log.d(TAG, "Salvo 2 : pas de fix"); return; }
                        float[] res = new float[1];
                        Location.distanceBetween(mLat, mLng, loc.getLatitude(), loc.getLongitude(), res);
                        // Preuve de sortie, comme au PERSIST : porte franchie, ou trajet
                        // mouillage → position qui passe la côte.
                        boolean preuve = p.getBoolean("gate_dehors", false)
                            || WaterTile.crossesCoast(ctx, mLat, mLng, loc.getLatitude(), loc.getLongitude());
                        Log.d(TAG, "Salvo 2 : dist=" + Math.round(res[0]) + "m preuve=" + preuve);
                        // Both conditions are required: at least 500 m, and a proof of exit.
                        if (res[0] >= MIN_DEPART_M && preuve) {
                            // Parti du mouillage → on rejoue la salve,
                            // puis on programme son arrêt à +1 min.
                            DepartureWatchService.fireAlarm(ctx);
                            scheduleStop(ctx);
                        }
                    } finally {
                        pending.finish();
                    }
                })
                .addOnFailureListener(e -> {
                    pending.finish();
                });
        } catch (SecurityException e) {
            Log.e(TAG, "getLastLocation: " + e.getMessage());
            pending.finish();
        }
    }

    /** Programme l'arrêt de l'alarme à +1 min. */
    private void scheduleStop(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(ctx, DepartureAlarmReceiver.class);
        i.setAction(ACTION_STOP);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ_STOP, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // Fires even in Doze, but it is inexact, so the stop may arrive later than 60 s.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + ALARM_DURATION_MS, pi);
        } catch (Exception e) {
            Log.e(TAG, "scheduleStop: " + e.getMessage());
        }
    }

    /** Annule toute alarme salvo 2 programmée. */
    static void cancelSalvo2(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(ctx, DepartureAlarmReceiver.class);
        i.setAction(ACTION_SALVO2);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ_SALVO2, i,
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) am.cancel(pi);
    }
}
