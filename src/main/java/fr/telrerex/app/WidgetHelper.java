package fr.telrerex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Outils partagés des widgets : adresse du serveur, état de la trace,
 * cookies de session de la WebView et lecture d'une API JSON.
 */
final class WidgetHelper {
    private static final String TAG = "WidgetHelper";
    private WidgetHelper() {}

    /** Adresse du serveur : propriété système marina.server, lue à chaque appel. */
    static String baseUrl() {
        return System.getProperty("marina.server", "https://harbor-app.example");
    }

    /** État de la trace : active, speed_kn, lat, lng, active_trace_session, trace_mode, auto_stop_requested. */
    static SharedPreferences getTracePrefs(Context ctx) {
        return ctx.getSharedPreferences("trace_prefs", Context.MODE_PRIVATE);
    }

    /** Cookies de session de la WebView pour le serveur, "" sans session. */
    static String getCookies(Context ctx) {
        String c = CookieManager.getInstance().getCookie(baseUrl());
        return c != null ? c : "";
    }

    /** GET base + path avec le cookie de session ; JSON ou null. Bloquant : hors du thread principal. */
    static JSONObject apiGet(Context ctx, String path) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Cookie", getCookies(ctx));
            c.setRequestProperty("User-Agent", "MarinaApp/1.0");
            if (c.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Log.w(TAG, "apiGet " + path + " : " + e.getMessage());
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** POST d'un formulaire urlencodé à base + path avec le cookie de session ; code HTTP, -1 sur erreur. Bloquant. */
    static int apiPost(Context ctx, String path, String form) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Cookie", getCookies(ctx));
            c.setRequestProperty("User-Agent", "MarinaApp/1.0");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            return c.getResponseCode();
        } catch (Exception e) {
            Log.w(TAG, "apiPost " + path + " : " + e.getMessage());
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
