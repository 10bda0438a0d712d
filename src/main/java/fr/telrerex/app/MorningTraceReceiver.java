/*
 * Runs on the morning alarm. After reporting the firing to AlarmSync, it does nothing unless the
 * trace preferences say a trace is active; otherwise it posts a high-priority notification that
 * opens the marina map in MainActivity.
 */
package fr.telrerex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import fr.telrerex.marina.R;

/**
 * Déclenché le matin par une alarme.
 * Si la trace est encore active, envoie une notification
 * « ⛵ Votre trace est toujours active · Poursuivez-vous votre voyage prochainement ? ».
 */
public class MorningTraceReceiver extends BroadcastReceiver {

    private static final String TAG = "MorningTrace";
    private static final String CHANNEL_ID = "marina_proximity";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        AlarmSync.reportFired(ctx, "morning_trace");
        SharedPreferences tp = WidgetHelper.getTracePrefs(ctx);
        if (!tp.getBoolean("active", false)) {
            Log.d(TAG, "Pas de trace active, rien à notifier");
            return;
        }

        Log.d(TAG, "Trace encore active au matin — notification");

        // Créer le canal si pas encore fait
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing ID leaves the user's settings for it in place,
            // so building it on each firing only matters the first time.
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Mouillage & Traces",
                    NotificationManager.IMPORTANCE_HIGH);
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }

        Intent openIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(WidgetHelper.baseUrl() + "/public/marina/map.php"));
        // setClass makes the intent explicit, so the map URL travels as data to MainActivity
        // instead of being resolved by any app that handles ACTION_VIEW.
        openIntent.setClass(ctx, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // FLAG_UPDATE_CURRENT with request code 6001 means each firing refreshes the same
        // PendingIntent rather than creating another.
        PendingIntent pi = PendingIntent.getActivity(ctx, 6001, openIntent, piFlags);

        Notification notif = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle("⛵ Votre trace est toujours active")
                .setContentText("Poursuivez-vous votre voyage prochainement ?")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The fixed ID 9005 means a later morning notification replaces an unread earlier one
        // instead of stacking, and auto-cancel removes it once tapped.
        if (nm != null) nm.notify(9005, notif);
    }
}
