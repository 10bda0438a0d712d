package fr.telrerex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import fr.telrerex.marina.R;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Maintient l'app vivante pendant une communication Live Audio (ou un mémo
 * vocal) quand l'écran s'éteint.
 *
 * Le service se met au premier plan (startForeground), acquiert un
 * PARTIAL_WAKE_LOCK et garde l'AudioFocus. La capture audio elle-même vit
 * dans la WebView.
 */
public class CallForegroundService extends Service {

    private static final String TAG = "CallFgs";
    private static final String CHANNEL = "marina_call_ongoing";
    static final int NOTIF_ID = 9011;
    // Garde-fou : 4 h max de wakelock.
    private static final long MAX_CALL_MS = 4 * 60 * 60 * 1000L;

    /** Source d'activité : "call" (Live Audio), "voice" (mémo vocal), ou tout
     *  autre tag. On garde les sources actives ; le service ne s'arrête que
     *  quand il n'en reste plus. */
    private static final Set<String> ACTIVE = Collections.synchronizedSet(new LinkedHashSet<String>());

    private PowerManager.WakeLock cpuLock;
    private AudioFocusRequest focusReq;
    private long startedAt = 0;

    /** Helper compat : start/stop sans « reason » = source "call" (Live Audio). */
    static void start(Context ctx) { start(ctx, "call"); }
    static void stop(Context ctx) { stop(ctx, "call"); }

    static void start(Context ctx, String reason) {
        // A null or empty reason maps to "call". stop() uses the same mapping, so the pair always
        // matches.
        ACTIVE.add(reason != null && !reason.isEmpty() ? reason : "call");
        try {
            Intent i = new Intent(ctx, CallForegroundService.class);
            // From API 26 startForegroundService requires startForeground to follow promptly.
            // onStartCommand does this on every start.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Throwable t) { Log.e(TAG, "start: " + t.getMessage()); }
    }

    static void stop(Context ctx, String reason) {
        ACTIVE.remove(reason != null && !reason.isEmpty() ? reason : "call");
        // Une autre source est encore active : on reste vivant, notification refaite pour elle
        if (!ACTIVE.isEmpty()) { start(ctx, ACTIVE.iterator().next()); return; }
        try { ctx.stopService(new Intent(ctx, CallForegroundService.class)); }
        catch (Throwable ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Set only once per instance, so a second source joining later keeps the chronometer
        // counting from the first start.
        if (startedAt == 0) startedAt = System.currentTimeMillis();
        // The channel must exist before goForeground posts the notification on API 26+.
        createChannel();
        goForeground();
        acquireCpuLock();
        requestAudioFocus();
        // If the process is killed, the service is not recreated. ACTIVE would be empty by then
        // anyway.
        return START_NOT_STICKY;
    }

    /**
     * Passe le service au premier plan avec le type MICROPHONE (Android 10+),
     * avec repli sur un autre type si celui-ci est refusé.
     */
    private void goForeground() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, piFlags);

        // Titre adapté à la source active : "call" domine sur "voice".
        boolean isCall = ACTIVE.isEmpty() || ACTIVE.contains("call");
        Notification n = new NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(isCall ? "📞 Appel en cours" : "🎙️ Enregistrement en cours")
            .setContentText(isCall
                ? "Touchez pour revenir à l'appel."
                : "Votre mémo vocal continue, écran éteint.")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pi)
            .setWhen(startedAt)
            .setUsesChronometer(true)
            .setOngoing(true)
            .setNumber(0) // pas de badge numérique
            .setCategory(isCall ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Throwable t) {
            // Type microphone refusé : on retombe sur un autre type pour ne
            // pas crasher l'app.
            Log.e(TAG, "startForeground(microphone) refusé: " + t.getMessage());
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(NOTIF_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIF_ID, n);
                }
            } catch (Throwable t2) {
                Log.e(TAG, "startForeground fallback KO: " + t2.getMessage());
                // Both types were refused. The service stops, but ACTIVE is not cleared.
                stopSelf();
            }
        }
    }

    /** WakeLock partiel : empêche le CPU de s'endormir pendant l'appel, l'écran
     *  reste éteint. Relâché dans onDestroy. */
    private void acquireCpuLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            if (cpuLock == null) {
                cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "marina:call_alive");
            }
            // An already-held lock is not re-acquired, so the 4 h limit counts from the first
            // start and is not extended by later sources.
            if (!cpuLock.isHeld()) cpuLock.acquire(MAX_CALL_MS);
        } catch (Throwable t) { Log.e(TAG, "wakelock: " + t.getMessage()); }
    }

    /** Demande l'AudioFocus (transitoire, usage communication vocale) pendant
     *  l'appel. */
    private void requestAudioFocus() {
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26+ focus is requested once per instance. Below 26 it is requested again
                // on every onStartCommand.
                if (focusReq != null) return;
                AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
                focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(aa)
                    .build();
                am.requestAudioFocus(focusReq);
            } else {
                am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Throwable t) { Log.e(TAG, "audiofocus: " + t.getMessage()); }
    }


    private void createChannel() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Created once. Changes made here later do not alter a channel that already exists on the
        // device.
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
            "Appel en cours",
            NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Notification permanente pendant une communication Live Audio");
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        try { if (cpuLock != null && cpuLock.isHeld()) cpuLock.release(); } catch (Throwable ignored) {}
        cpuLock = null;
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                if (Build.VERSION.SDK_INT >= 26) {
                    if (focusReq != null) { am.abandonAudioFocusRequest(focusReq); focusReq = null; }
                } else {
                    // The null listener matches the one passed to requestAudioFocus.
                    am.abandonAudioFocus(null);
                }
            }
        } catch (Throwable ignored) {}
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Throwable ignored) {}
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
