package fr.telrerex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Réglages des automatismes arrivée / départ.
 *
 * Pour chaque événement le plaisancier choisit :
 *   ask  → on lui demande à chaque fois ;
 *   auto → le message est envoyé seul.
 * + le mode TRACE (booléen trace_auto).
 *
 * restaurerDepuisServeur() rafraîchit ce cache local depuis le serveur quand
 * une session (cookie PHPSESSID) est présente dans la WebView.
 */
public final class Automations {
    private Automations() {}

    static final String MODE_ASK = "ask", MODE_AUTO = "auto";

    /**
     * 6 × 3600 × 1000 = 21,600,000 ms (6 h). The L suffix keeps the product in long arithmetic.
     */
    private static final long RESTAURE_INTERVALLE_MS = 6 * 3600 * 1000L;

    static String mode(Context c, String event) {
        // An event that was never set reads as "ask".
        return prefs(c).getString("mode_" + event, MODE_ASK);
    }

    static boolean isAuto(Context c, String event) {
        return MODE_AUTO.equals(mode(c, event));
    }

    static void setMode(Context c, String event, String mode) {
        // Any value other than "auto", including null or an unknown string, is stored as "ask", so
        // only these two values are ever stored.
        prefs(c).edit().putString("mode_" + event,
            MODE_AUTO.equals(mode) ? MODE_AUTO : MODE_ASK).apply();
    }

    static boolean traceAuto(Context c) {
        return prefs(c).getBoolean("trace_auto", false);
    }

    static void setTraceAuto(Context c, boolean on) {
        prefs(c).edit().putBoolean("trace_auto", on).apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("mooring_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Rafraîchit le cache depuis le serveur (espacé : toutes les 6 h). Porte
     * le cookie de session de la WebView ; sans session ou sur une réponse
     * autre que 200, on garde le cache existant.
     */
    static void restaurerDepuisServeur(Context c) {
        long now = System.currentTimeMillis();
        SharedPreferences p = prefs(c);
        // The timestamp is written before the thread starts. A failed or session-less attempt
        // still waits the full interval, and a second call right after this one returns here.
        if (now - p.getLong("auto_restore_at", 0L) < RESTAURE_INTERVALLE_MS) return;
        p.edit().putLong("auto_restore_at", now).apply();
        // The network work runs off the caller's thread, so this method returns at once.
        new Thread(() -> {
            try {
                String cookies = CookieManager.getInstance()
                    .getCookie(WidgetHelper.baseUrl());
                if (cookies == null || !cookies.contains("PHPSESSID")) return;
                URL url = new URL(WidgetHelper.baseUrl() + "/api/marina/automatismes.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Cookie", cookies);
                conn.setRequestProperty("User-Agent", "MarinaApp/1.0");
                if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                }
                conn.disconnect();
                JSONObject j = new JSONObject(sb.toString());
                // Unless the response has ok = true, the local cache is left untouched.
                if (!j.optBoolean("ok")) return;
                // isNull is true for a missing key as well as for JSON null. Keys the server omits
                // keep their local value.
                if (!j.isNull("arrival")) setMode(c, "arrival", j.optString("arrival"));
                if (!j.isNull("departure")) setMode(c, "departure", j.optString("departure"));
                if (!j.isNull("trace")) setTraceAuto(c, j.optBoolean("trace"));
                Log.d("Automations", "réglages restaurés depuis le serveur : " + sb);
            } catch (Throwable t) {
                Log.d("Automations", "restauration ignorée : " + t.getMessage());
            }
        }).start();
    }
}
