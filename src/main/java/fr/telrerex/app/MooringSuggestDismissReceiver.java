/*
 * Handles the dismiss action of the departure suggestion. It cancels the notification named by its
 * "notif_id" extra, records the dismissal in "mooring_prefs", and cancels the departure watch
 * alarm and any pending second salvo.
 */
package fr.telrerex.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MooringSuggestDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        int notifId = intent.getIntExtra("notif_id", 0);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing extra reads as 0, which is treated as no notification to cancel.
        if (nm != null && notifId != 0) nm.cancel(notifId);
        SharedPreferences prefs = ctx.getSharedPreferences("mooring_prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("suggest_trace_start", false).putBoolean("departure_dismissed", true).apply();
        // Annule l'alarme du DepartureWatchService
        DepartureWatchService.cancelAlarm(ctx);
        // Annule un éventuel salvo 2 programmé
        DepartureAlarmReceiver.cancelSalvo2(ctx);
    }
}
