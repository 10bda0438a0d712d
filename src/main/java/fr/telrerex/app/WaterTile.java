package fr.telrerex.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tuile terre / eau autour du mouillage, fournie par le serveur et gardée en cache.
 * Sert de preuve de sortie : le trajet mouillage → position franchit la côte.
 * Cellules : '#' terre, '.' eau ; ligne 0 = bord nord (lat_n), colonne 0 = bord ouest (lng_w).
 */
final class WaterTile {
    private static final String TAG = "WaterTile";
    private static final String PREFS = "water_tile";
    private WaterTile() {}

    /** Télécharge la tuile autour du mouillage et la met en cache (hors du thread appelant). */
    static void fetchAndCache(Context ctx, double lat, double lng) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            JSONObject j = WidgetHelper.apiGet(app, "/api/marina/water_tile.php?lat=" + lat + "&lng=" + lng);
            if (j == null || !j.optBoolean("ok")) {
                Log.w(TAG, "tuile indisponible");
                return;
            }
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("tile", j.toString()).apply();
            Log.d(TAG, "tuile en cache : " + j.optInt("rows") + "x" + j.optInt("cols"));
        }).start();
    }

    /** Vrai si le point d'arrivée est sur l'eau et que le trajet en ligne droite traverse la terre. */
    static boolean crossesCoast(Context ctx, double lat1, double lng1, double lat2, double lng2) {
        try {
            String s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("tile", null);
            if (s == null) return false;
            JSONObject t = new JSONObject(s);
            if (cell(t, lat2, lng2) != '.') return false;
            double step = t.getDouble("step");
            // Échantillonnage tous les demi-pas de cellule le long du segment.
            int n = (int) Math.ceil(Math.max(Math.abs(lat2 - lat1), Math.abs(lng2 - lng1)) / (step / 2)) + 1;
            for (int i = 0; i <= n; i++) {
                double f = i / (double) n;
                if (cell(t, lat1 + (lat2 - lat1) * f, lng1 + (lng2 - lng1) * f) == '#') return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "crossesCoast : " + e.getMessage());
            return false;
        }
    }

    /** Cellule du point, ou '?' hors de la tuile. */
    private static char cell(JSONObject t, double lat, double lng) throws Exception {
        double step = t.getDouble("step");
        int r = (int) Math.floor((t.getDouble("lat_n") - lat) / step);
        int c = (int) Math.floor((lng - t.getDouble("lng_w")) / step);
        JSONArray cells = t.getJSONArray("cells");
        if (r < 0 || r >= cells.length()) return '?';
        String row = cells.getString(r);
        return c < 0 || c >= row.length() ? '?' : row.charAt(c);
    }
}
