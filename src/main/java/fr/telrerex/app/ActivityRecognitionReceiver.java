/*
 * Records the most probable activity from each Activity Recognition broadcast and answers later
 * questions about it. onReceive is the only writer: it stores type, confidence and the local
 * receive time under fixed keys in the private "activity_prefs" file. getCurrentActivity, isStill,
 * isOnFoot and isTerrestrialFreshConfident read those same keys and treat old data as unknown or
 * false. They therefore give useful answers only after a recent broadcast. activityName turns a
 * type into the French label used in the log.
 */
package fr.telrerex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Reçoit les mises à jour d'Activity Recognition (cf. MooringHelper) et garde
 * la dernière activité détectée : type, confiance, horodatage.
 */
public class ActivityRecognitionReceiver extends BroadcastReceiver {
    private static final String TAG = "ActivityReco";
    private static final String PREFS = "activity_prefs";
    /** Au-delà, l'activité retenue est périmée (inconnue). */
    private static final long PERIME_MS = 5 * 60_000L;
    /** Activité terrestre : récente (2 min) et sûre (confiance ≥ 70). */
    private static final long FRAIS_MS = 2 * 60_000L;
    /**
     * Compared with DetectedActivity.getConfidence, which is a percentage from 0 to 100.
     */
    private static final int CONFIANCE_MIN = 70;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Intents without a recognition result return here, and nothing is written.
        if (!ActivityRecognitionResult.hasResult(intent)) return;
        ActivityRecognitionResult res = ActivityRecognitionResult.extractResult(intent);
        if (res == null) return;
        DetectedActivity a = res.getMostProbableActivity();
        // All three keys go in one edit, so readers see type, confidence and ts from the same
        // broadcast. ts is the receiver's clock at delivery, not the time in the result.
        prefs(ctx).edit()
            .putInt("type", a.getType())
            .putInt("confidence", a.getConfidence())
            .putLong("ts", System.currentTimeMillis())
            .apply();
        Log.d(TAG, "activité : " + activityName(a.getType()) + " (" + a.getConfidence() + "%)");
    }

    /** Dernière activité détectée, UNKNOWN si aucune ou périmée. */
    static int getCurrentActivity(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // ts defaults to 0 before any broadcast, so the elapsed time is huge and UNKNOWN is
        // returned. Example: data stored 6 min ago gives 360 000 > 300 000, so the result is
        // UNKNOWN.
        if (System.currentTimeMillis() - p.getLong("ts", 0L) > PERIME_MS) return DetectedActivity.UNKNOWN;
        return p.getInt("type", DetectedActivity.UNKNOWN);
    }

    static boolean isStill(Context ctx) {
        return getCurrentActivity(ctx) == DetectedActivity.STILL;
    }

    static boolean isOnFoot(Context ctx) {
        int t = getCurrentActivity(ctx);
        // ON_BICYCLE does not count here, unlike in isTerrestrialFreshConfident.
        return t == DetectedActivity.ON_FOOT || t == DetectedActivity.WALKING
            || t == DetectedActivity.RUNNING;
    }

    /** À pied, en marche, en course ou à vélo, détecté récemment avec une bonne confiance. */
    static boolean isTerrestrialFreshConfident(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // The 2-minute window is stricter than getCurrentActivity's 5 minutes. Example: WALKING at
        // 90 % stored 3 min ago makes isOnFoot true but this method false. A missing confidence
        // defaults to 0 and fails the 70 threshold.
        if (System.currentTimeMillis() - p.getLong("ts", 0L) > FRAIS_MS) return false;
        if (p.getInt("confidence", 0) < CONFIANCE_MIN) return false;
        int t = p.getInt("type", DetectedActivity.UNKNOWN);
        return t == DetectedActivity.ON_FOOT || t == DetectedActivity.WALKING
            || t == DetectedActivity.RUNNING || t == DetectedActivity.ON_BICYCLE;
    }

    static String activityName(int type) {
        // The default covers UNKNOWN and any type not listed.
        switch (type) {
            case DetectedActivity.IN_VEHICLE: return "en véhicule";
            case DetectedActivity.ON_BICYCLE: return "à vélo";
            case DetectedActivity.ON_FOOT:    return "à pied";
            case DetectedActivity.STILL:      return "immobile";
            case DetectedActivity.TILTING:    return "inclinaison";
            case DetectedActivity.WALKING:    return "marche";
            case DetectedActivity.RUNNING:    return "course";
            default:                          return "inconnue";
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
