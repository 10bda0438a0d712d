package fr.telrerex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Alarmes de l'app : planifie le rappel du matin (MorningTraceReceiver) et
 * consigne chaque déclenchement (localement puis au serveur).
 */
final class AlarmSync {
    private static final String TAG = "AlarmSync";
    static final String MATIN = "morning_trace";
    private static final int HEURE_MATIN = 8;
    private static final int REQ_MATIN = 6100;
    private AlarmSync() {}

    /** Planifie le prochain rappel du matin (inexact, autorisé en Doze). Rejoue la même alarme. */
    static void planifierMatin(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, HEURE_MATIN);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ_MATIN,
            new Intent(ctx, MorningTraceReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        Log.d(TAG, "rappel du matin planifié : " + c.getTime());
    }

    /** Consigne un déclenchement d'alarme ; le rappel du matin se replanifie pour le lendemain. */
    static void reportFired(Context ctx, String name) {
        long now = System.currentTimeMillis();
        SharedPreferences p = ctx.getSharedPreferences("alarm_sync", Context.MODE_PRIVATE);
        p.edit().putInt(name + "_count", p.getInt(name + "_count", 0) + 1)
                .putLong(name + "_last", now).apply();
        if (MATIN.equals(name)) planifierMatin(ctx);
        final String cookies = WidgetHelper.getCookies(ctx);
        if (cookies.isEmpty()) return;
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(WidgetHelper.baseUrl()
                    + "/api/marina/alarm_report.php").openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("Cookie", cookies);
                c.setRequestProperty("User-Agent", "MarinaApp/1.0");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.setDoOutput(true);
                c.getOutputStream().write(("name=" + URLEncoder.encode(name, "UTF-8") + "&ts=" + now)
                    .getBytes("UTF-8"));
                Log.d(TAG, "alarme " + name + " -> " + c.getResponseCode());
                c.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "reportFired : " + e.getMessage());
            }
        }).start();
    }
}
