package fr.telrerex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import fr.telrerex.marina.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

/**
 * Consignation arrivée/départ au port.
 *
 * ON ÉCRIT D'ABORD dans PendingLogbookStore (SAS offline-first)
 * AVANT tout tir réseau, puis on enqueue LogbookSyncWorker en contrainte
 * CONNECTED.
 *
 * Fallback : si l'enqueue SAS plante inopinément, on tombe sur le POST
 * direct backgrounded.
 */
public class PortVisitReceiver extends BroadcastReceiver {
    private static final String TAG = "PortVisit";
    private static final String CHANNEL_ID = "marina_port_visit";
    static final int NOTIF_ID = 9010;
    static final String ACTION_CONFIRM = "fr.telrerex.app.PORT_VISIT_CONFIRM";
    static final String ACTION_UNDO = "fr.telrerex.app.PORT_VISIT_UNDO";
    static final String ACTION_CONTINUITY = "fr.telrerex.app.PORT_VISIT_CONTINUITY";
    static final String ACTION_YES = "fr.telrerex.app.PORT_VISIT_YES";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Dismiss la notif de consignation, quelle que soit l'action appuyée.
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Consignment and ambiguous notifications share NOTIF_ID, so this one cancel clears
        // whichever is shown. Posting either one also replaces the other.
        if (nm != null) nm.cancel(NOTIF_ID);
        String act = intent != null ? intent.getAction() : null;
        // "Pas vraiment parti" sur la notif ambiguë : rien à consigner.
        if (ACTION_CONTINUITY.equals(act)) {
            Diag.log(ctx, "ambig_continuity");
            return;
        }
        // Bouton "Annuler" ou "Oui" sur une notif de consignation. Annuler
        // retire d'abord l'entrée du SAS, puis on notifie le serveur.
        if (ACTION_UNDO.equals(act) || ACTION_CONFIRM.equals(act)) {
            String tok = intent.getStringExtra("client_token");
            // A null or empty token leaves nothing to act on. notifyConsigne adds these buttons
            // only when the token is non-null.
            if (tok == null || tok.isEmpty()) return;
            String dbgAct = ACTION_UNDO.equals(act) ? "undo" : "confirm";
            Diag.log(ctx, dbgAct);
            // The local entry is removed first. A failure there is swallowed so the server-side
            // undo is still posted.
            if (ACTION_UNDO.equals(act)) {
                try { new PendingLogbookStore(ctx).deleteByToken(tok); }
                catch (Throwable ignored) {}
            }
            postAction(ctx, ACTION_UNDO.equals(act) ? "undo" : "confirm", tok);
            return;
        }
        if (!ACTION_YES.equals(act)) return;
        String dir = intent.getStringExtra("dir");
        // Only "in" and "out" are recorded. Anything else is ignored.
        if (!"in".equals(dir) && !"out".equals(dir)) return;
        // A missing timestamp falls back to the time of the tap.
        long tsMs = intent.getLongExtra("ts", System.currentTimeMillis());
        boolean confirmed = intent.getBooleanExtra("confirmed", false);
        // confirmed=true : l'user a choisi "Nouvelle arrivée" sur la notif ambiguë.
        if (confirmed) Diag.log(ctx, "ambig_new_arrival");
        logVisit(ctx, dir, tsMs, confirmed);
    }

    /** Consignation silencieuse (compat). */
    static void logVisit(Context ctx, String dir, long tsMs) {
        logVisit(ctx, dir, tsMs, false, 0);
    }

    /** Consignation avec le drapeau "confirmed", sans valeur `auto`. */
    static void logVisit(Context ctx, String dir, long tsMs, boolean confirmed) {
        logVisit(ctx, dir, tsMs, confirmed, 0);
    }

    /**
     * CHEMIN UNIQUE de consignation. Écrit d'abord dans le SAS puis enqueue
     * le worker de synchro (contrainte NetworkType.CONNECTED).
     * Fallback : si le SAS ou l'enqueue plantent ⇒ POST direct backgrounded.
     *
     * @return le client_token de l'insert SAS, ou null en cas d'échec.
     */
    static String logVisit(Context ctx, String dir, long tsMs, boolean confirmed, int auto) {
        // Embarque (in) / débarque (out) : on le RETIENT côté native pour que le
        // statut reste disponible même app fermée.
        try {
            // Written before the queue insert, so the last direction and time are kept even when
            // the insert fails.
            ctx.getSharedPreferences("mooring_prefs", Context.MODE_PRIVATE).edit()
                .putString("last_consign_dir", dir)
                .putLong("last_consign_ts", tsMs).apply();
        } catch (Throwable ignored) {}

        // Any Throwable from the store or WorkManager falls back to a direct POST. That POST sends
        // direction, seconds and confirmed but no auto value. The method then returns null, so the
        // notification shows no buttons.
        try {
            PendingLogbookStore store = new PendingLogbookStore(ctx);
            String token = store.enqueue(dir, tsMs, confirmed, auto);
            Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
            // With linear backoff, retries wait 30 s, 60 s, 90 s and so on.
            OneTimeWorkRequest safety = new OneTimeWorkRequest.Builder(LogbookSyncWorker.class)
                .setConstraints(c)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build();
            // One unique chain named "logbook_port_visit_sync". APPEND_OR_REPLACE queues a new
            // sync behind any pending one, and starts a fresh chain when the existing one failed
            // or was cancelled.
            WorkManager.getInstance(ctx.getApplicationContext()).enqueueUniqueWork(
                LogbookSyncWorker.UNIQUE,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                safety);
            Log.d(TAG, "sas enqueue " + dir + " token=" + token);
            return token;
        } catch (Throwable t) {
            Log.e(TAG, "sas KO → POST direct fallback: " + t.getMessage());
            directPost(ctx, dir, tsMs, confirmed);
            return null;
        }
    }

    /**
     * Consigne une arrivée ("in") ou un départ ("out") puis pose la notif.
     * Automatisation active ⟶ auto=2 et notif informative ;
     * sinon ⟶ auto=1 et notif "c'était bien ça ?".
     */
    static void consign(Context ctx, String dir) {
        // Any dir other than "in" is treated as a departure.
        String event = "in".equals(dir) ? "arrival" : "departure";
        boolean auto = Automations.isAuto(ctx, event);
        long now = System.currentTimeMillis();
        Diag.log(ctx, (auto ? "auto_" : "ask_") + dir);
        String token = logVisit(ctx, dir, now, false, auto ? 2 : 1);
        notifyConsigne(ctx, dir, token, auto);
    }

    private static void notifyConsigne(Context ctx, String dir, String token, boolean auto) {
        boolean inbound = "in".equals(dir);
        String cid = auto ? channelInfo(ctx) : promptChannel(ctx);
        // A PendingIntent with the same action and request code is reused. FLAG_UPDATE_CURRENT
        // then swaps in the newest client_token, so the buttons act on the latest entry for that
        // direction.
        Intent undo = new Intent(ctx, PortVisitReceiver.class)
            .setAction(ACTION_UNDO).putExtra("client_token", token);
        // Request code dédié in/out pour que les PendingIntent d'arrivée et de
        // départ ne s'écrasent pas.
        PendingIntent undoPI = PendingIntent.getBroadcast(ctx,
            inbound ? 5035 : 5036, undo,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, cid)
            .setContentTitle(inbound ? "⚓ Arrivée au port consignée" : "🚢 Fin de visite consignée")
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true);
        if (auto) {
            // AUTO : notif informative avec bouton Annuler uniquement.
            nb.setContentText("Ajoutée à votre livre de bord.")
              .setPriority(NotificationCompat.PRIORITY_LOW);
            if (token != null) {
                nb.addAction(0, "Annuler", undoPI);
            }
        } else {
            // NON auto → notif "c'était bien ça ?" avec boutons Oui / Annuler
            nb.setContentText("Ajoutée à votre livre de bord — c'était bien ça ?")
              .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            if (token != null) {
                Intent yes = new Intent(ctx, PortVisitReceiver.class)
                    .setAction(ACTION_CONFIRM).putExtra("client_token", token);
                PendingIntent yesPI = PendingIntent.getBroadcast(ctx,
                    inbound ? 5030 : 5031, yes,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                nb.addAction(0, "✓ Oui", yesPI);
                nb.addAction(0, "Annuler", undoPI);
            }
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Log + diag pour distinguer NM null / Throwable / OK.
        try {
            if (nm != null) {
                nm.notify(NOTIF_ID, nb.build());
                Diag.log(ctx, "posted_" + dir);
            } else {
                Diag.log(ctx, "nmnull_" + dir);
            }
        }
        catch (Throwable t) {
            Log.e(TAG, "notify: " + t.getMessage());
            Diag.log(ctx, "exc_" + dir);
        }
    }

    /**
     * Channel des notifs AUTO : même id que promptChannel (selon le son choisi),
     * créé en importance DEFAULT seulement s'il n'existe pas encore.
     */
    private static String channelInfo(Context ctx) {
        android.content.SharedPreferences sp = ctx.getSharedPreferences("marina_prefs", Context.MODE_PRIVATE);
        String sound = sp.getString("notif_sound", "corne");
        // Example: sound "corne" gives the id "marina_port_visit_corne".
        String cid = CHANNEL_ID + "_" + sound;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // The channel is created only when missing. If promptChannel already made this id at
            // HIGH importance, automatic notifications keep HIGH.
            if (nm != null && nm.getNotificationChannel(cid) == null) {
                NotificationChannel c = new NotificationChannel(cid, "Visite au port", NotificationManager.IMPORTANCE_DEFAULT);
                c.setDescription("Consigner arrivée / départ du port au livre de bord");
                nm.createNotificationChannel(c);
            }
        }
        return cid;
    }

    /** Rejoue confirm/undo (via les cookies de l'app) — pour confirmer / annuler depuis la notif. */
    private static void postAction(Context ctx, String action, String clientToken) {
        // Network calls run off the main thread. Failures are only logged and never retried.
        new Thread(() -> {
            try {
                String cookies = android.webkit.CookieManager.getInstance()
                    .getCookie(WidgetHelper.baseUrl());
                // Without WebView cookies there is no session, so the request is skipped.
                if (cookies == null || cookies.isEmpty()) {
                    Log.d(TAG, "pas de cookies, skip " + action);
                    return;
                }
                URL url = new URL(WidgetHelper.baseUrl() + "/api/marina/logbook_port_visit.php"
                    + "?action=" + action + "&client_token=" + URLEncoder.encode(clientToken, "UTF-8"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Cookie", cookies);
                conn.setRequestProperty("User-Agent", "MarinaApp/1.0");
                conn.setDoOutput(true);
                // An empty body makes the POST go out with zero length. getResponseCode sends the
                // request and waits for the reply.
                conn.getOutputStream().write(new byte[0]);
                Log.d(TAG, action + " -> " + conn.getResponseCode());
                conn.disconnect();
            } catch (Throwable t) {
                Log.e(TAG, action + ": " + t.getMessage());
            }
        }).start();
    }

    /**
     * POST direct backgrounded (fallback si l'enqueue SAS plante inopinément).
     */
    private static void directPost(Context ctx, String dir, long tsMs, boolean confirmed) {
        new Thread(() -> {
            try {
                String cookies = android.webkit.CookieManager.getInstance()
                    .getCookie(WidgetHelper.baseUrl());
                if (cookies == null || cookies.isEmpty()) {
                    Log.d(TAG, "pas de cookies, skip");
                    return;
                }
                // The server receives seconds: 1234567 ms becomes 1234.
                long tsSec = tsMs / 1000;
                URL url = new URL(WidgetHelper.baseUrl() + "/api/marina/logbook_port_visit.php"
                    + "?dir=" + dir + "&ts=" + tsSec + (confirmed ? "&confirmed=1" : ""));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setRequestProperty("Cookie", cookies);
                conn.setRequestProperty("User-Agent", "MarinaApp/1.0");
                conn.setDoOutput(true);
                conn.getOutputStream().write(new byte[0]);
                Log.d(TAG, "logbook_port_visit(" + dir + ") direct -> " + conn.getResponseCode());
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "post failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Channel selon la préférence sonore user, en importance HIGH, avec la
     * sonnerie choisie si une ressource raw correspondante existe. L'id du
     * channel inclut le son, donc un changement de son crée un nouveau channel.
     */
    private static String promptChannel(Context ctx) {
        android.content.SharedPreferences sp = ctx.getSharedPreferences("marina_prefs", Context.MODE_PRIVATE);
        String sound = sp.getString("notif_sound", "corne");
        String cid = CHANNEL_ID + "_" + sound;
        // Channels exist only from API 26. Below that the id is returned but not used.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) {
                NotificationChannel c = new NotificationChannel(cid, "Visite au port", NotificationManager.IMPORTANCE_HIGH);
                c.setDescription("Consigner arrivée / départ du port au livre de bord");
                // Son custom : ressource raw notif_<son>, s'il y en a une.
                int resId = ctx.getResources().getIdentifier("notif_" + sound, "raw", ctx.getPackageName());
                // getIdentifier returns 0 when there is no raw "notif_<sound>" resource. The
                // channel then keeps the default sound.
                if (resId != 0) {
                    android.media.AudioAttributes aa = new android.media.AudioAttributes.Builder()
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION).build();
                    c.setSound(android.net.Uri.parse("android.resource://" + ctx.getPackageName() + "/" + resId), aa);
                }
                c.enableVibration(true);
                // Recreating an existing channel does not change its sound, so a new sound takes
                // effect only through a new id.
                nm.createNotificationChannel(c);
            }
        }
        return cid;
    }

    /**
     * Notif ambiguë "nouvelle arrivée OU même visite qui continue ?".
     * Deux actions :
     *
     *   "Nouvelle arrivée" → ACTION_YES avec dir="in" et confirmed=true :
     *      consigne une arrivée.
     *   "Pas vraiment parti" → ACTION_CONTINUITY : rien n'est consigné.
     */
    static void promptAmbiguous(Context ctx) {
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, promptChannel(ctx))
            .setContentTitle("⚓ De retour au port ?")
            .setContentText("Nouvelle arrivée, ou vous n'étiez pas vraiment parti ?")
            // BigTextStyle : texte long avec wrap propre dans le shade.
            .setStyle(new NotificationCompat.BigTextStyle().bigText(
                "Vous vous êtes éloigné brièvement du port. "
                + "Faut-il consigner une NOUVELLE arrivée, ou s'agit-il de "
                + "la même visite qui continue ?"))
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        Intent continuity = new Intent(ctx, PortVisitReceiver.class).setAction(ACTION_CONTINUITY);
        PendingIntent continuityPI = PendingIntent.getBroadcast(ctx, 5034, continuity,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ts is set when the prompt is posted, not when it is tapped, so the arrival is logged at
        // prompt time.
        Intent again = new Intent(ctx, PortVisitReceiver.class).setAction(ACTION_YES)
            .putExtra("dir", "in").putExtra("ts", System.currentTimeMillis())
            .putExtra("confirmed", true);
        PendingIntent againPI = PendingIntent.getBroadcast(ctx, 5033, again,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = nb.setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .addAction(0, "Nouvelle arrivée", againPI)
            .addAction(0, "Pas vraiment parti", continuityPI).build();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) {
            // Posted under NOTIF_ID, so it replaces any consignment notification still shown.
            try { nm.notify(NOTIF_ID, n); Diag.log(ctx, "posted_ambig"); }
            catch (Throwable t) { Log.e(TAG, "notify ambig: " + t.getMessage()); }
        }
    }
}
