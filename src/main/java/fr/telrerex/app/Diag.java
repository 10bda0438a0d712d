package fr.telrerex.app;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Diag (passif) : ajoute une balise au logbook en attente, puis planifie un
 *  LogbookSyncWorker (réseau requis) pour l'envoyer. Un échec ne casse rien. */
final class Diag {
    private static final String TAG = "Diag";
    private Diag() {}

    static void log(Context ctx, String tag) {
        // Tags without a distance are logged with 0 m.
        log(ctx, tag, 0);
    }

    /** Variante avec distance (mètres). */
    static void log(Context ctx, String tag, int dist) {
        try {
            // 1. Balise ajoutée au logbook en attente.
            new PendingLogbookStore(ctx).enqueueDiag(tag, dist);
            // 2. Planifier le worker d'envoi (réseau requis).
            Constraints cons = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(LogbookSyncWorker.class)
                .setConstraints(cons)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30L, TimeUnit.SECONDS)
                .build();
            WorkManager.getInstance(ctx.getApplicationContext())
                .enqueueUniqueWork(LogbookSyncWorker.UNIQUE,
                    ExistingWorkPolicy.APPEND_OR_REPLACE, req);
        } catch (Throwable t) {
            Log.e(TAG, "diag buffer: " + t.getMessage());
        }
    }
}
