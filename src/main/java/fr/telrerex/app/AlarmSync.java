/*
 * Schedules a daily 08:00 local-time broadcast to MorningTraceReceiver and records alarm firings.
 * planifierMatin computes the next 08:00 and arms a one-shot alarm. reportFired increments a
 * per-name count and stores a last-fired time in "alarm_sync". For the MATIN name, it re-arms the
 * next morning. When the WebView holds a session cookie, it also posts the firing to the server on
 * a new thread.
 */
package fr.telrerex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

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
    /**
     * A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a
     * new call replaces the pending morning alarm instead of adding another.
     */
    private static final int REQ_MATIN = 6100;
    private AlarmSync() {}

    /** Planifie le prochain rappel du matin (inexact, autorisé en Doze). Rejoue la même alarme. */
    static void planifierMatin(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, HEURE_MATIN);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Example: at 09:30, today's 08:00 has passed, so tomorrow at 08:00 is used; at 07:59,
        // today's is kept. Exactly 08:00 also counts as passed.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ_MATIN,
            new Intent(ctx, MorningTraceReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The alarm is one-shot, so the next day only comes through reportFired calling
        // planifierMatin again.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        Log.d(TAG, "rappel du matin planifié : " + c.getTime());
    }

    /** Consigne un déclenchement d'alarme ; le rappel du matin se replanifie pour le lendemain. */
    static void reportFired(Context ctx, String name) {
        long now = System.currentTimeMillis();
        SharedPreferences p = ctx.getSharedPreferences("alarm_sync", Context.MODE_PRIVATE);
        // The count starts from 0 for an unknown name; the local record is written even when the
        // network step is skipped below.
        p.edit().putInt(name + "_count", p.getInt(name + "_count", 0) + 1)
                .putLong(name + "_last", now).apply();
        if (MATIN.equals(name)) planifierMatin(ctx);
        // An empty cookie string means no session, so no request is made.
        if (WidgetHelper.getCookies(ctx).isEmpty()) return;
        new Thread(() -> {
            try {
                // now was captured before the thread, so the server gets the same ts as the stored
                // name_last.
                int code = WidgetHelper.apiPost(ctx, "/api/marina/alarm_report.php",
                    "name=" + URLEncoder.encode(name, "UTF-8") + "&ts=" + now);
                Log.d(TAG, "alarme " + name + " -> " + code);
            } catch (Exception e) {
                Log.e(TAG, "reportFired : " + e.getMessage());
            }
        }).start();
    }
}
