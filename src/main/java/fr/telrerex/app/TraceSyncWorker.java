/*
 * Uploads buffered GPS trace points to the server, one session at a time. doWork first purges old
 * points, then lists the sessions that still have unsynced points. For each one, it posts the
 * points as a JSON array together with the session's mode. On HTTP 200 those point ids are marked
 * synced; any other result leaves them for a later run. Scheduling goes through
 * LogbookSyncWorker.planifier under the unique name "trace_sync".
 */
package fr.telrerex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Worker de synchronisation des points de trace GPS (tampon de LocationService).
 * Envoie les points non synchronisés de chaque session, les marque envoyés,
 * purge les anciens ; réessaie comme LogbookSyncWorker.
 */
public class TraceSyncWorker extends Worker {
    private static final String TAG = "TraceSync";
    static final String UNIQUE = "trace_sync";
    /**
     * Once getRunAttemptCount reaches 15, success is returned so WorkManager stops retrying;
     * unsent points stay unsynced in the store.
     */
    private static final int MAX_ATTEMPTS = 15;

    public TraceSyncWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    /** Planifie l'envoi quand le réseau est dispo (travail unique, APPEND_OR_REPLACE). */
    static void planifier(Context ctx) {
        LogbookSyncWorker.planifier(ctx, TraceSyncWorker.class, UNIQUE);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        PendingLogbookStore store = new PendingLogbookStore(ctx);
        // The purge runs before listing, so purged points are never sent.
        store.purgeOldTrace();
        List<String> sessions = store.traceSessionsUnsynced();
        // With nothing to send, the run succeeds without touching the network.
        if (sessions.isEmpty()) return Result.success();

        // Without a session cookie the server cannot be authenticated, so the worker retries until
        // the attempt limit.
        if (WidgetHelper.getCookies(ctx).isEmpty())
            return getRunAttemptCount() >= MAX_ATTEMPTS ? Result.success() : Result.retry();

        SharedPreferences tp = WidgetHelper.getTracePrefs(ctx);
        boolean anyFail = false;
        for (String session : sessions) {
            // Mode de la session, gardé à son démarrage ; à défaut le dernier mode.
            String mode = tp.getString("trace_mode_" + session, tp.getString("trace_mode", "boat"));
            try {
                List<PendingLogbookStore.TracePoint> pts = store.traceUnsynced(session);
                JSONArray arr = new JSONArray();
                List<Long> ids = new ArrayList<>();
                for (PendingLogbookStore.TracePoint p : pts) {
                    arr.put(new JSONObject().put("seq", p.seq).put("lat", p.lat).put("lng", p.lng)
                        .put("ts", p.tsMs).put("speed", (double) p.speed));
                    ids.add(p.id);
                }
                // The whole JSON array is URL-encoded into the single points field.
                String form = "session=" + URLEncoder.encode(session, "UTF-8")
                    + "&mode=" + URLEncoder.encode(mode, "UTF-8")
                    + "&points=" + URLEncoder.encode(arr.toString(), "UTF-8");
                int code = WidgetHelper.apiPost(ctx, "/api/marina/trace_points.php", form);
                // Only points from this request are marked. A failing session sets anyFail but
                // does not stop the loop over the remaining sessions.
                if (code == 200) {
                    store.markTraceSynced(ids);
                    Log.d(TAG, "session " + session + " : " + ids.size() + " points envoyés");
                } else {
                    anyFail = true;
                    Log.w(TAG, "HTTP " + code + " pour la session " + session);
                }
            } catch (Exception e) {
                // An exception here affects only this session, whose points stay unsynced.
                anyFail = true;
                Log.e(TAG, "trace sync: " + e.getMessage());
            }
        }
        // Example: one session OK and one at HTTP 500 gives a retry. The OK session's points are
        // already marked, so only the failed one is sent again.
        if (anyFail) return getRunAttemptCount() >= MAX_ATTEMPTS ? Result.success() : Result.retry();
        return Result.success();
    }
}
