/*
 * Hosts the marina site in a WebView and links it to native services. onCreate configures the
 * WebView and exposes a Pont object to JavaScript as "MarinaNative". It also registers the
 * activity as LocationService's listener, loads the URL chosen by urlDe and runs demarrage.
 * demarrage schedules the sync workers, the approach watch and the morning alarm, then requests
 * missing permissions. When the activity is reused, onNewIntent loads the new URL. Each GPS fix
 * reaches the page through window.onNativeLocation on the UI thread, and Pont turns page calls
 * into preference writes, service starts and widget refreshes.
 */
package fr.telrerex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Activité principale : la WebView du site marina.
 * Charge l'URL de l'intent (data, sinon l'extra launch_url, sinon l'accueil),
 * expose le pont JavaScript "MarinaNative" à la page et lui passe les positions GPS.
 */
public class MainActivity extends Activity implements LocationService.LocationListener {
    static final String PONT = "MarinaNative";
    private static final int REQ_PERMISSIONS = 100;

    /**
     * Set in onCreate before the listener is registered; onLocation and ouvrir rely on it being
     * non-null.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        // JavaScript is required for both the MarinaNative bridge and the onNativeLocation
        // callback.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Cookies de session gardés : les services natifs les relisent pour le serveur.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // URLs to another app.
        webView.setWebViewClient(new WebViewClient());
        // The application context keeps the bridge from holding a reference to the activity.
        webView.addJavascriptInterface(new Pont(getApplicationContext()), PONT);
        setContentView(webView);
        // Registered before the first load; onDestroy clears it, so fixes stop reaching a
        // destroyed activity.
        LocationService.setLocationListener(this);
        ouvrir(getIntent());
        demarrage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent rather than the launch one.
        setIntent(intent);
        ouvrir(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, so permission changes made in system settings are seen on
        // return; PushService calls it too after a new token.
        PermissionState.envoyerSiChange(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // flush persists the cookie store, so native code calling WidgetHelper.getCookies sees the
        // session after the activity leaves the foreground.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        LocationService.setLocationListener(null);
        super.onDestroy();
    }

    /** URL à ouvrir : data de l'intent (deep link), sinon launch_url, sinon l'accueil. */
    static String urlDe(Intent intent) {
        // A null intent goes straight to the home page, and an empty launch_url is ignored.
        // Example: no data and launch_url "" gives baseUrl() + "/index.php".
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) return data.toString();
            String launch = intent.getStringExtra("launch_url");
            if (launch != null && !launch.isEmpty()) return launch;
        }
        return WidgetHelper.baseUrl() + "/index.php";
    }

    private void ouvrir(Intent intent) {
        String url = urlDe(intent);
        // «Décrocher» de la notification d'appel : la sonnerie s'arrête comme depuis l'écran d'appel.
        if (url.contains("call_accept=1")) CallRingerService.accept(this);
        webView.loadUrl(url);
    }

    /** Au démarrage : réglages du serveur, files en attente, veille d'approche, rappel du matin, permissions. */
    private void demarrage() {
        // Runs on every onCreate, so these scheduling calls are repeated each time the activity is
        // recreated.
        Automations.restaurerDepuisServeur(this);
        LogbookSyncWorker.planifier(this);
        TraceSyncWorker.planifier(this);
        ApproachWatchService.startIfMooringSet(this);
        AlarmSync.planifierMatin(this);
        List<String> manquantes = new ArrayList<>();
        List<String> voulues = new ArrayList<>();
        voulues.add(Manifest.permission.ACCESS_FINE_LOCATION);
        voulues.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // ACTIVITY_RECOGNITION is a runtime permission from API 29 and POST_NOTIFICATIONS from API
        // 33, so older versions never ask for them.
        if (Build.VERSION.SDK_INT >= 29) voulues.add(Manifest.permission.ACTIVITY_RECOGNITION);
        if (Build.VERSION.SDK_INT >= 33) voulues.add(Manifest.permission.POST_NOTIFICATIONS);
        for (String p : voulues) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) manquantes.add(p);
        }
        // Only missing permissions are requested; when all are granted, no dialog appears.
        if (!manquantes.isEmpty()) requestPermissions(manquantes.toArray(new String[0]), REQ_PERMISSIONS);
    }

    /** Position GPS → page : window.onNativeLocation(lat, lng, vitesse m/s, cap, précision). */
    @Override
    public void onLocation(double lat, double lng, float speedMs, float bearing, float accuracy) {
        // The && guard makes the call a no-op if the page has not defined onNativeLocation. Java's
        // number-to-string conversion always uses '.', so the arguments stay valid JavaScript in
        // any locale.
        final String js = "window.onNativeLocation && window.onNativeLocation("
            + lat + "," + lng + "," + speedMs + "," + bearing + "," + accuracy + ")";
        // onLocation may arrive off the UI thread, but WebView calls must run on it.
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    /** Pont JavaScript : chaque méthode lance un travail natif pour la page. */
    static class Pont {
        /**
         * Application context from onCreate. Bridge methods are invoked on a WebView background
         * thread, not the UI thread.
         */
        private final Context ctx;

        Pont(Context ctx) { this.ctx = ctx; }

        // ── Mouillage et veille d'approche ──
        @JavascriptInterface public void definirMouillage(double lat, double lng) {
            MooringHelper.registerGeofence(ctx, lat, lng);
        }
        @JavascriptInterface public void effacerMouillage() { MooringHelper.removeGeofence(ctx); }
        @JavascriptInterface public void setVeilleApproche(boolean on) { ApproachWatchService.setEnabled(ctx, on); }
        @JavascriptInterface public boolean veilleApproche() { return ApproachWatchService.isEnabled(ctx); }
        /** Porte du port (JSON {"gate":{…}}) lue par la veille d'approche. */
        @JavascriptInterface public void setPortePort(String json) {
            // The JSON is stored as given, with no parsing, and replaces any previous gate.
            ctx.getSharedPreferences("offline_cache", Context.MODE_PRIVATE).edit()
                .putString("port_gate", json).apply();
        }

        // ── Automatismes, profil d'usage, son des notifications ──
        @JavascriptInterface public void setAutomatisme(String event, String mode) { Automations.setMode(ctx, event, mode); }
        @JavascriptInterface public String automatisme(String event) { return Automations.mode(ctx, event); }
        @JavascriptInterface public void setTraceAuto(boolean on) { Automations.setTraceAuto(ctx, on); }
        @JavascriptInterface public boolean traceAuto() { return Automations.traceAuto(ctx); }
        @JavascriptInterface public void setProposerDepart(boolean on) { UsageProfile.setProposerDepart(ctx, on); }
        @JavascriptInterface public boolean proposerDepart() { return UsageProfile.proposerDepart(ctx); }
        /** corne, cloche ou bip (canaux créés par DepartureWatchService et PortVisitReceiver). */
        @JavascriptInterface public void setSonNotif(String son) {
            // Any other value is ignored silently and leaves the stored sound unchanged.
            if (!"corne".equals(son) && !"cloche".equals(son) && !"bip".equals(son)) return;
            ctx.getSharedPreferences("marina_prefs", Context.MODE_PRIVATE).edit()
                .putString("notif_sound", son).apply();
        }

        // ── Trace et position ──
        @JavascriptInterface public void demarrerTrace(String session, String mode) {
            // Preferences are written before the widget refresh, so TraceWidgetProvider draws
            // "Trace en cours". With speed_kn removed, the widget shows 0,0 nds until a speed is
            // stored, and any earlier stop request is cleared.
            WidgetHelper.getTracePrefs(ctx).edit().putBoolean("active", true)
                .putBoolean("auto_stop_requested", false).remove("speed_kn").apply();
            demarrerPosition(true);
            LocationService.startTraceBuffer(ctx, session, mode);
            TraceWidgetProvider.notifyTraceChanged(ctx);
        }
        @JavascriptInterface public void arreterTrace() {
            // active is cleared before the widget refresh, so it then draws "Pas de trace en
            // cours".
            WidgetHelper.getTracePrefs(ctx).edit().putBoolean("active", false).apply();
            LocationService.stopTraceBuffer(ctx);
            arreterPosition();
            TraceWidgetProvider.notifyTraceChanged(ctx);
        }
        @JavascriptInterface public void demarrerPosition(boolean hauteFrequence) {
            // The "mode" extra is "high" or "low" depending on the flag.
            Intent i = new Intent(ctx, LocationService.class).putExtra("mode", hauteFrequence ? "high" : "low");
            ContextCompat.startForegroundService(ctx, i);
        }
        @JavascriptInterface public void arreterPosition() { ctx.stopService(new Intent(ctx, LocationService.class)); }
        @JavascriptInterface public void setHauteFrequence(boolean haute) {
            if (haute) LocationService.requestHighFrequency();
            else LocationService.requestLowFrequency();
        }

        // ── Livre de bord hors ligne ──
        /** Enfile une entrée ; media = URI content://, base64 ou data:…, "" sans média. Rend le jeton. */
        @JavascriptInterface public String ajouterEntree(long logbookId, String itemType, String content,
                                                        String media, String extension, String parentToken) {
            // chemin stays null for null or "" media, and the entry is queued without a file.
            String chemin = null;
            if (media != null && !media.isEmpty()) {
                chemin = media.startsWith("content://")
                    ? MediaStage.depuisUri(ctx, media, extension)
                    : MediaStage.depuisBase64(ctx, media, extension);
            }
            // The returned token is what the page later passes to modifierEntree and
            // supprimerEntree.
            String token = new PendingLogbookStore(ctx).enqueueEntry(logbookId, itemType, content,
                chemin, 0, parentToken);
            // Each enqueue schedules a logbook sync.
            LogbookSyncWorker.planifier(ctx);
            return token;
        }
        @JavascriptInterface public void modifierEntree(String token, String content) {
            new PendingLogbookStore(ctx).updateEntryContentByToken(token, content);
        }
        @JavascriptInterface public void supprimerEntree(String token) {
            new PendingLogbookStore(ctx).deleteEntryByToken(token);
        }
        @JavascriptInterface public String consignerVisite(String dir, long tsMs, boolean confirmed) {
            return PortVisitReceiver.logVisit(ctx, dir, tsMs, confirmed, 0);
        }

        // ── Appel / mémo vocal écran éteint ──
        @JavascriptInterface public void demarrerAppel(String raison) { CallForegroundService.start(ctx, raison); }
        @JavascriptInterface public void arreterAppel(String raison) { CallForegroundService.stop(ctx, raison); }

        // ── Widgets ──
        @JavascriptInterface public void rafraichirWidgets() {
            // Refreshes all three widget types at once, whatever data changed.
            MeteoTideWidgetProvider.notifyDataChanged(ctx);
            TraceWidgetProvider.notifyTraceChanged(ctx);
            LogbookWidgetProvider.notifyDataChanged(ctx);
        }
    }
}
