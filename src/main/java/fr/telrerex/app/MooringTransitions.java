package fr.telrerex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * Logique des transitions du geofence de mouillage :
 *  - ENTER : décide arrivée au ponton (consigne "in") vs proximity monitor si trace active.
 *  - EXIT  : réveille DepartureWatchService (hors trace).
 * Un cooldown évite de re-consigner une arrivée récente, sauf confirmation wifi.
 */
public final class MooringTransitions {
    private static final String TAG = "MooringTransitions";
    /**
     * 30 min = 1 800 000 ms.
     */
    private static final long ARRIVAL_COOLDOWN_MS = 30L * 60_000; // anti re-prompt rapide

    // Détection de retours « ambigus » :
    //  - glitch GPS : absence courte ET jamais loin du ponton → ignoré silencieusement
    //  - absence plus longue mais jamais vraiment loin → prompt ambigu
    private static final long  GLITCH_MS     = 5L * 60_000;   // 5 min
    private static final float GLITCH_DIST   = 400f;          // m : absence ≈ sur place
    private static final long  AMBIG_MS      = 45L * 60_000;  // 45 min
    private static final float AMBIG_DIST    = 2000f;         // m : jamais partis

    private MooringTransitions() {}

    /** Enter. Retourne true si une arrivée a été consignée ou la trace réveillée. */
    static boolean onEnter(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("mooring_prefs", Context.MODE_PRIVATE);
        // Mémorise la présence dans le cercle
        prefs.edit().putBoolean("in_geofence_zone", true).apply();
        SharedPreferences tp = WidgetHelper.getTracePrefs(ctx);

        // During a trace, at_boat, consigning and the cooldown are left untouched. The arrival is
        // handled by ProximityMonitorService.
        if (tp.getBoolean("active", false)) {
            // Trace en cours → service proximity
            Log.d(TAG, "ENTER (trace active) → proximity monitor");
            Diag.log(ctx, "enter_trace");
            startFg(ctx, new Intent(ctx, ProximityMonitorService.class));
            return true;
        }

        // Pas de trace : « je suis de nouveau au ponton ».
        prefs.edit().putBoolean("at_boat", true).apply();

        long lastExit = prefs.getLong("last_exit_ts", 0);
        float awayMax = prefs.getFloat("away_max_dist", 0);
        // last_exit_ts = 0 means no exit was recorded. awayMs then becomes Long.MAX_VALUE, so the
        // ambiguous branch is skipped.
        boolean wasAway = lastExit > 0;
        long awayMs = wasAway ? System.currentTimeMillis() - lastExit : Long.MAX_VALUE;

        // Absence courte et jamais loin : on classe le retour par comportement
        // (glitch silencieux ou prompt ambigu).
        if (wasAway && awayMs < AMBIG_MS && awayMax < AMBIG_DIST) {
            // Un départ consigné depuis la dernière sortie exclut le glitch.
            boolean departedConsigned =
                    "out".equals(prefs.getString("last_consign_dir", ""))
                    && prefs.getLong("last_consign_ts", 0) >= lastExit;
            // Example: 3 min away, at most 250 m, no "out" consigned gives silence. 20 min away at
            // 800 m, or 3 min after an "out", gives the ambiguous prompt.
            if (!departedConsigned && awayMs < GLITCH_MS && awayMax < GLITCH_DIST) {
                Log.d(TAG, "ENTER glitch (absence " + awayMs / 1000 + "s, max " + Math.round(awayMax) + "m) → silence");
                Diag.log(ctx, "enter_glitch", Math.round(awayMax));
                return false;
            }
            Log.d(TAG, "ENTER ambigu (absence " + awayMs / 1000 + "s, max " + Math.round(awayMax) + "m, départ consigné=" + departedConsigned + ") → prompt");
            Diag.log(ctx, "enter_ambig", Math.round(awayMax));
            PortVisitReceiver.promptAmbiguous(ctx);
            // Stamping this makes the arrival cooldown also cover an ENTER that follows an
            // ambiguous prompt.
            prefs.edit().putLong("arrival_prompt_ts", System.currentTimeMillis()).apply();
            return false;
        }

        long lastConsignTs = prefs.getLong("last_consign_ts", 0);
        String lastConsignDir = prefs.getString("last_consign_dir", "");
        float farSinceIn = prefs.getFloat("far_max_since_in", 0);
        // An exit whose timestamp equals the consign timestamp still counts as no exit since the
        // "in".
        boolean pendingDeparture = "in".equals(lastConsignDir) && lastExit <= lastConsignTs;

        // La dernière consigne est "in", aucune sortie depuis, et le bateau ne s'est
        // jamais éloigné franchement (far < 1000m) → rebond GPS, pas de nouvelle arrivée.
        if (pendingDeparture && !(farSinceIn >= ApproachWatchService.REAL_ABSENCE_M)) {
            Log.d(TAG, "ENTER ignoré : dernière consigne = arrivée, aucune sortie depuis et aucun éloignement franc (" + Math.round(farSinceIn) + "m) → rebond GPS");
            Diag.log(ctx, "enter_sans_depart", Math.round(farSinceIn));
            return false;
        }
        if (pendingDeparture) {
            // Départ jamais consigné, mais l'éloignement (far ≥ 1000m) prouve l'absence :
            // on consigne quand même l'arrivée.
            Log.d(TAG, "ENTER sans départ consigné MAIS absence prouvée (" + Math.round(farSinceIn) + "m) → on consigne quand même");
            Diag.log(ctx, "enter_absence_prouvee", Math.round(farSinceIn));
        }

        // Confirmation wifi du bateau ; sinon le cooldown s'applique.
        boolean wifiConfirmed = WifiPresence.isAtBoatWifi(ctx);
        long lastArr = prefs.getLong("arrival_prompt_ts", 0);
        // With no previous prompt, lastArr is 0, so the first arrival is always past the cooldown.
        boolean cooled = (System.currentTimeMillis() - lastArr) > ARRIVAL_COOLDOWN_MS;

        if (wifiConfirmed || cooled) {
            Log.d(TAG, "ENTER arrivée port (wifiConfirmed=" + wifiConfirmed + ")");
            Diag.log(ctx, "enter_prompt");
            PortVisitReceiver.consign(ctx, "in");
            prefs.edit().putLong("arrival_prompt_ts", System.currentTimeMillis()).apply();
            return true;
        }
        Log.d(TAG, "ENTER arrivée récente (cooldown) → pas de re-prompt");
        Diag.log(ctx, "enter_cooldown");
        return false;
    }

    /** Exit (hors trace) : réveille DepartureWatchService. */
    static void onExit(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("mooring_prefs", Context.MODE_PRIVATE);
        // The zone flag is updated even while a trace is active, so it tracks both transitions.
        prefs.edit().putBoolean("in_geofence_zone", false).apply();
        SharedPreferences tp = WidgetHelper.getTracePrefs(ctx);
        if (tp.getBoolean("active", false)) {
            Log.d(TAG, "EXIT (trace active) → ignore");
            return;
        }
        // Reset le flag dismissed : un nouvel EXIT ne doit pas être inhibé
        // par un flag posé lors d'un dismiss précédent.
        prefs.edit().putBoolean("departure_dismissed", false).apply();
        Log.d(TAG, "EXIT → DepartureWatchService");
        startFg(ctx, new Intent(ctx, DepartureWatchService.class));
    }

    private static void startFg(Context ctx, Intent svc) {
        try {
            // Any start failure is only logged. onEnter still returns true in the trace case.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
            else ctx.startService(svc);
        } catch (Exception e) {
            Log.e(TAG, "startFg: " + e.getMessage());
        }
    }
}
