package fr.telrerex.app;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Présence au bateau par le wifi : les réseaux du bord, déclarés sur le site,
 * sont gardés en cache ; le wifi connecté est comparé à cette liste.
 */
final class WifiPresence {
    private static final String TAG = "WifiPresence";
    private static final String PREFS = "wifi_prefs";
    private WifiPresence() {}

    /** Rafraîchit le cache des wifis du bateau depuis le serveur (hors du thread appelant). */
    static void refreshCache(Context ctx) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            JSONObject j = WidgetHelper.apiGet(app, "/api/marina/boat_wifi.php");
            if (j == null || !j.optBoolean("ok")) return;
            JSONArray ssids = j.optJSONArray("ssids");
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("boat_ssids", ssids != null ? ssids.toString() : "[]").apply();
            Log.d(TAG, "wifis du bateau : " + ssids);
        }).start();
    }

    /** Vrai si le wifi connecté est l'un de ceux du bateau. */
    static boolean isAtBoatWifi(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
            if (info == null || info.getSSID() == null) return false;
            // Le SSID est rendu entre guillemets quand il est lisible en UTF-8.
            String ssid = info.getSSID().replace("\"", "");
            JSONArray boat = new JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("boat_ssids", "[]"));
            for (int i = 0; i < boat.length(); i++) {
                if (ssid.equals(boat.optString(i))) return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "isAtBoatWifi : " + e.getMessage());
        }
        return false;
    }
}
