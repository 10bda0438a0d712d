/*
 * Replays offline logbook work queued in PendingLogbookStore once a network is available:
 * port-visit markers, journal entries (sent as a plain form or as multipart with a media file) and
 * geofence diagnostics, each POSTed to the app server with the WebView session cookies. planifier
 * enqueues a worker as unique work, and doWork walks the three queues in that order, deleting each
 * item the server answers with HTTP 200. While any item fails, doWork asks WorkManager to retry,
 * up to MAX_ATTEMPTS runs. Journal entries that fail also get their try counter bumped in the
 * store.
 */
package fr.telrerex.app;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Worker de synchronisation du livre de bord offline.
 * Lancé par WorkManager, lit PendingLogbookStore et rejoue les marqueurs,
 * les entrées (texte ou média) et les diagnostics géofence en attente.
 */
public class LogbookSyncWorker extends Worker {
    private static final String TAG = "LogbookSync";
    /**
     * Unique work name shared by every scheduling of this worker, so successive sync requests
     * chain one after another instead of running in parallel.
     */
    static final String UNIQUE = "logbook_port_visit_sync";

    public LogbookSyncWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    /** Planifie le rejeu quand le réseau est dispo (travail unique, APPEND_OR_REPLACE). */
    static void planifier(Context ctx) {
        planifier(ctx, LogbookSyncWorker.class, UNIQUE);
    }

    /** Même planification pour un autre worker de synchro (cf. TraceSyncWorker). */
    static void planifier(Context ctx, Class<? extends Worker> worker, String unique) {
        // Any scheduling error is logged and swallowed, so callers never see it, and the queued
        // data waits for a later call.
        try {
            Constraints cons = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            // LINEAR backoff with a 30 s base makes each retry wait 30 s longer than the previous
            // one: 30 s, then 60 s, then 90 s, and so on.
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(worker)
                    .setConstraints(cons)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                    .build();
            // APPEND_OR_REPLACE places the new request after an existing chain with the same name,
            // or starts a fresh chain if that chain failed or was cancelled, so one failed run
            // does not block later syncs.
            WorkManager.getInstance(ctx.getApplicationContext())
                    .enqueueUniqueWork(unique, ExistingWorkPolicy.APPEND_OR_REPLACE, req);
        } catch (Throwable t) {
            Log.e(TAG, "planifier: " + t.getMessage());
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        PendingLogbookStore store = new PendingLogbookStore(ctx);
        // Markers and diagnostics are read once here, while journal entries are read later, just
        // before their own loop.
        List<PendingLogbookStore.Row> rows = store.all();
        // Diag géofence : on rejoue aussi ces entrées en attente.
        List<PendingLogbookStore.DiagRow> diags = store.allDiag();
        // countEntries accounts for journal entries, which have not been loaded at this point.
        if (rows.isEmpty() && diags.isEmpty() && store.countEntries() == 0) return Result.success();

        // Session cookies come from the WebView cookie store for the server base URL, and every
        // request below reuses them.
        String cookies = CookieManager.getInstance().getCookie(WidgetHelper.baseUrl());
        // Without a session, each run retries until MAX_ATTEMPTS and then reports success so
        // WorkManager stops; the queued items stay in the store untouched.
        if (cookies == null || cookies.isEmpty())
            return getRunAttemptCount() >= MAX_ATTEMPTS ? Result.success() : Result.retry();

        boolean anyFail = false;
        for (PendingLogbookStore.Row r : rows) {
            try {
                // The server receives seconds, so tsMs 12345678 becomes ts=12345.
                long tsSec = r.tsMs / 1000L;
                // All marker parameters travel in the query string. confirmed and auto are
                // appended only when set, so an unconfirmed marker with auto 0 sends just dir,
                // client_token and ts.
                String url = WidgetHelper.baseUrl() + "/api/marina/logbook_port_visit.php"
                        + "?dir=" + r.dir
                        + "&client_token=" + r.token
                        + "&ts=" + tsSec
                        + (r.confirmed ? "&confirmed=1" : "")
                        + (r.auto > 0 ? "&auto=" + r.auto : "");
                URL u = new URL(url);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("Cookie", cookies);
                c.setRequestProperty("User-Agent", "MarinaApp/1.0");
                c.setDoOutput(true);
                OutputStream os = c.getOutputStream();
                // An empty body is written so the request goes out as a POST with output; the data
                // itself is carried by the query.
                os.write(new byte[0]);
                int code = c.getResponseCode();
                c.disconnect();

                // Only a 200 removes the marker. Any other status keeps it for the next run, and
                // unlike journal entries, no try counter is bumped.
                if (code == 200) {
                    store.delete(r.id);
                    Log.d(TAG, "publié " + r.dir + " token=" + r.token);
                } else {
                    anyFail = true;
                    Log.w(TAG, "HTTP " + code + " pour " + r.token);
                }
            } catch (Exception e) {
                anyFail = true;
                Log.e(TAG, "sync échec: " + e.getMessage());
            }
        }

        // Entrées de journal en attente. Avec média (photo/audio/vidéo) → POST multipart
        // sur api/logbook.php (publierAvecMedia). Sans média → formulaire urlencodé.
        for (PendingLogbookStore.Entry e : store.allEntries()) {
            // An entry counts as carrying media when mediaPath is non-empty, and that same path is
            // handed to MediaStage.oublier after a successful upload.
            boolean hasMedia = e.mediaPath != null && !e.mediaPath.isEmpty();
            if (hasMedia) {
                if (publierAvecMedia(e, cookies)) {
                    MediaStage.oublier(e.mediaPath);
                    store.deleteEntry(e.id);
                    Log.d(TAG, "entrée+média publiée token=" + e.token);
                } else { anyFail = true; store.bumpEntryTries(e.id); }
                continue;
            }
            try {
                StringBuilder form = new StringBuilder();
                // A null item type defaults to "text" in this form, whereas the multipart path
                // defaults to "photo". The date is formatted with Locale.US in the device's
                // default time zone, while ts carries the same instant in seconds.
                form.append("action=add_item")
                    .append("&client_token=").append(URLEncoder.encode(e.token, "UTF-8"))
                    .append("&item_type=").append(URLEncoder.encode(e.itemType == null ? "text" : e.itemType, "UTF-8"))
                    .append("&content=").append(URLEncoder.encode(e.content == null ? "" : e.content, "UTF-8"))
                    .append("&date=").append(URLEncoder.encode(
                            new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(e.tsMs)), "UTF-8"))
                    .append("&ts=").append(e.tsMs / 1000L);
                // logbook_id is sent only when positive and parent_client_token only when
                // non-empty; otherwise the field is left out of the form.
                if (e.logbookId > 0) form.append("&logbook_id=").append(e.logbookId);
                if (e.parentToken != null && !e.parentToken.isEmpty())
                    form.append("&parent_client_token=").append(URLEncoder.encode(e.parentToken, "UTF-8"));

                URL u = new URL(WidgetHelper.baseUrl() + "/api/logbook.php");
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(8000);
                // The read timeout here is 12 s, longer than the 8 s used for markers and
                // diagnostics.
                c.setReadTimeout(12000);
                c.setRequestProperty("Cookie", cookies);
                c.setRequestProperty("User-Agent", "MarinaApp/1.0");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.setDoOutput(true);
                c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
                int code = c.getResponseCode();
                c.disconnect();

                // A 200 deletes the entry. Any other status, like an exception below, keeps the
                // entry queued and bumps its try count.
                if (code == 200) {
                    store.deleteEntry(e.id);
                    Log.d(TAG, "entrée publiée token=" + e.token);
                } else {
                    anyFail = true;
                    store.bumpEntryTries(e.id);
                    Log.w(TAG, "entrée HTTP " + code + " token=" + e.token + " → conservée");
                }
            } catch (Exception ex) {
                anyFail = true;
                store.bumpEntryTries(e.id);
                Log.e(TAG, "entrée non publiée : " + ex.getMessage());
            }
        }

        // Diag géofence : on rejoue les diagnostics en attente.
        for (PendingLogbookStore.DiagRow d : diags) {
            try {
                long tsSec = d.tsMs / 1000L;
                // Like a marker, a diagnostic sends its tag as dir, plus its distance and ts in
                // seconds, all in the query string; only a 200 deletes it.
                String url = WidgetHelper.baseUrl() + "/api/marina/geo_transition_log.php?dir=" + d.tag
                        + "&dist=" + d.dist + "&ts=" + tsSec;
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setRequestProperty("Cookie", cookies);
                c.setRequestProperty("User-Agent", "MarinaApp/1.0");
                c.setDoOutput(true);
                c.getOutputStream().write(new byte[0]);
                int code = c.getResponseCode();
                c.disconnect();
                if (code == 200) store.deleteDiag(d.id); else anyFail = true;
            } catch (Exception e) {
                anyFail = true;
                Log.e(TAG, "diag sync: " + e.getMessage());
            }
        }

        // A single failure anywhere makes the whole run retry. Because accepted items were already
        // deleted, the retry resends only what remains, and after MAX_ATTEMPTS success is returned
        // with the failed items still stored.
        if (anyFail) {
            // On abandonne après MAX_ATTEMPTS tentatives.
            int attempts = getRunAttemptCount();
            if (attempts >= MAX_ATTEMPTS) return Result.success();
            return Result.retry();
        }
        return Result.success();
    }

    /**
     * Run count at which doWork stops asking for retries. getRunAttemptCount starts at 0, so at
     * most 16 runs happen, and the first 15 can request a retry.
     */
    private static final int MAX_ATTEMPTS = 15;

    /**
     * Entrée de journal portant un média : POST multipart (champs + fichier)
     * sur api/logbook.php. Renvoie true si l'entrée peut être retirée de la file.
     */
    private static boolean publierAvecMedia(PendingLogbookStore.Entry e, String cookies) {
        // Boundary made from the current time in milliseconds, which makes it differ between
        // calls.
        String boundary = "----marina" + System.currentTimeMillis();
        File f = new File(e.mediaPath);
        // A missing or empty file returns true, so the caller deletes the entry and forgets the
        // media path instead of retrying it on every run.
        if (!f.exists() || f.length() == 0) {
            Log.w(TAG, "média introuvable, entrée abandonnée : " + e.mediaPath);
            return true; // entrée abandonnée : ne bloque pas la file
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(WidgetHelper.baseUrl() + "/api/logbook.php").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            c.setDoOutput(true);
            // Chunked streaming sends the file as it is read, instead of buffering the whole body
            // in memory to compute a length.
            c.setChunkedStreamingMode(16384);
            c.setRequestProperty("Cookie", cookies);
            c.setRequestProperty("User-Agent", "MarinaApp/1.0");
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream os = c.getOutputStream();
            // Text parts go through this writer while file bytes go straight to os. Every text
            // write is flushed before raw bytes follow, which keeps the two outputs in the right
            // order.
            PrintWriter w = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(e.tsMs));
            // Champs null remplacés par des valeurs par défaut.
            String[][] champs = {
                {"action", "add_item"}, {"client_token", e.token},
                {"item_type", e.itemType == null ? "photo" : e.itemType},
                {"content", e.content == null ? "" : e.content},
                {"date", date}, {"ts", String.valueOf(e.tsMs / 1000L)},
                {"tag_ids", "[]"},
                {"logbook_id", e.logbookId > 0 ? String.valueOf(e.logbookId) : ""},
                {"parent_client_token", e.parentToken != null ? e.parentToken : ""}
            };
            for (String[] ch : champs) {
                if (ch[1] == null || ch[1].isEmpty()) continue; // champ omis si vide
                w.append("--").append(boundary).append("\r\n");
                w.append("Content-Disposition: form-data; name=\"").append(ch[0]).append('"').append("\r\n");
                w.append("Content-Type: text/plain; charset=UTF-8").append("\r\n").append("\r\n");
                w.append(ch[1]).append("\r\n").flush();
            }
            String name = f.getName();
            // The MIME type follows the file extension: .webm gives audio/webm, .m4a gives
            // audio/mp4, .mp4 gives video/mp4, and any other name gives image/jpeg.
            String mime = name.endsWith(".webm") ? "audio/webm"
                        : name.endsWith(".m4a") ? "audio/mp4"
                        : name.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
            w.append("--").append(boundary).append("\r\n");
            w.append("Content-Disposition: form-data; name=\"media\"; filename=\"").append(name).append('"').append("\r\n");
            w.append("Content-Type: ").append(mime).append("\r\n").append("\r\n").flush();
            // The file is copied in 16 KB reads until read returns no more bytes;
            // try-with-resources closes it even if writing fails.
            try (FileInputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            }
            os.flush();
            // A CRLF ends the file part, then the boundary followed by "--" closes the multipart
            // body.
            w.append("\r\n").flush();
            w.append("--").append(boundary).append("--").append("\r\n").flush();

            // getResponseCode finishes the upload and waits for the reply. Only a 200 lets the
            // caller remove the entry, and any other code keeps it queued.
            int code = c.getResponseCode();
            if (code != 200) Log.w(TAG, "média HTTP " + code + " token=" + e.token + " → conservé");
            return code == 200;
        } catch (Throwable t) {
            // Any Throwable, including an I/O failure in the middle of the upload, yields false,
            // so the entry stays queued and is retried later.
            Log.e(TAG, "publierAvecMedia : " + t.getMessage());
            return false;
        } finally {
            // The connection is disconnected on every path after it was opened, including after a
            // failure.
            if (c != null) c.disconnect();
        }
    }
}
