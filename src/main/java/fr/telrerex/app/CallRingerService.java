/*
 * Rings for an incoming call. onStartCommand reads the caller extras, posts a high-priority
 * foreground notification, takes a timed wake lock, starts a looping ringtone and vibration, and
 * arms a 45 s timeout on a main-thread handler. The notification's full-screen intent opens
 * IncomingCallActivity, its answer action opens MainActivity on the chat URL, and its refuse
 * action sends REFUSE back to this service. The REFUSE action, the timeout, the static
 * accept/refuse/stopFromPush entry points and onDestroy all end in stopRinging, which frees every
 * resource and stops the service. The static sInstance lets the static entry points reach the
 * running service.
 */
package fr.telrerex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import fr.telrerex.marina.R;

/**
 * Sonnerie d'appel entrant.
 *
 * - Notification au premier plan, CATEGORY_CALL + PRIORITY_MAX, avec un
 *   fullScreenIntent vers IncomingCallActivity
 * - Actions « Décrocher » / « Refuser »
 * - Sonnerie en boucle + vibreur, arrêtés au bout de 45 s sans réponse
 */
public class CallRingerService extends Service {

    private static final String TAG = "CallRinger";
    private static final String CHANNEL_ID = "marina_call_ringer";
    private static final int NOTIFICATION_ID = 9998;
    /**
     * Ringing stops after 45 s with no answer. The wake lock is taken for 50 s, which outlasts
     * this timeout by 5 s.
     */
    private static final long TIMEOUT_MS = 45_000;

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    private Handler handler;

    private String callerName;
    private String callerPhoto;
    private String callerId;

    /**
     * Set in onCreate and cleared in onDestroy. When no service is running, the static entry
     * points find null and do nothing.
     */
    private static CallRingerService sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no caller data, so the service stops at once instead of ringing
        // for nobody.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }

        // This action comes from the refuse PendingIntent built in buildNotification. It only
        // stops the ringing and does not rebuild the notification.
        if ("REFUSE".equals(intent.getAction())) {
            Log.d(TAG, "REFUSE action from notification");
            stopRinging();
            return START_NOT_STICKY;
        }

        callerName  = intent.getStringExtra("caller_name");
        callerPhoto = intent.getStringExtra("caller_photo");
        callerId    = intent.getStringExtra("caller_id");

        // The fallback name becomes the notification title and is also passed to
        // IncomingCallActivity.
        if (callerName == null || callerName.isEmpty()) callerName = "Appel entrant";

        Log.d(TAG, "Service started — caller: " + callerName + " id: " + callerId);

        // 1. Notification channel
        createNotificationChannel();

        // 2. Foreground notification, avec le fullScreenIntent
        Notification notification = buildNotification();
        // The notification is posted before the wake lock and the ringing start, so the sound and
        // vibration run while the service is already in the foreground.
        startForeground(NOTIFICATION_ID, notification);

        // 3. WakeLock
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "marina:call_ringer");
            // The timed acquire releases the lock on its own after 50 s, even if stopRinging never
            // runs.
            wakeLock.acquire(50_000);
        } catch (Exception e) {
            Log.w(TAG, "WakeLock failed: " + e.getMessage());
        }

        // 4. Sonnerie + vibreur
        startRingtone();
        startVibration();

        // 5. Timeout (celui d'un appel précédent est retiré : 45 s pour ce nouvel appel)
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::timeout, TIMEOUT_MS);

        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        // The channel has its sound and vibration turned off because the service plays its own
        // looped ringtone and vibration. Channel sound on top would make them play twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, "Appel en cours",
            NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Appels entrants Marina");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        Intent acceptIntent = new Intent(this, MainActivity.class);
        // For example, callerId "42" gives baseUrl + "/index.php?open_chat=42&call_accept=1". A
        // null callerId falls back to open_chat=1.
        acceptIntent.putExtra("launch_url",
            WidgetHelper.baseUrl() + "/index.php?open_chat=" + (callerId != null ? callerId : "1")
            + "&call_accept=1");
        acceptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 2001, 2002 and 2003 keep the three PendingIntents apart.
        // FLAG_UPDATE_CURRENT puts the latest caller's extras in place when the service is started
        // again.
        PendingIntent acceptPending = PendingIntent.getActivity(
            this, 2001, acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent refuseIntent = new Intent(this, CallRingerService.class);
        refuseIntent.setAction("REFUSE");
        PendingIntent refusePending = PendingIntent.getService(
            this, 2002, refuseIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Full-screen intent : écran d'appel entrant
        Intent fsIntent = new Intent(this, IncomingCallActivity.class);
        fsIntent.putExtra("caller_name",  callerName);
        fsIntent.putExtra("caller_photo", callerPhoto != null ? callerPhoto : "");
        fsIntent.putExtra("caller_id",    callerId    != null ? callerId    : "");
        fsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent fsPending = PendingIntent.getActivity(
            this, 2003, fsIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The content intent and the answer action share acceptPending, so a tap on the
        // notification body also answers the call.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(callerName)
            .setContentText("Appel entrant...")
            .setSubText("Marina")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setFullScreenIntent(fsPending, true)
            .setContentIntent(acceptPending)
            .addAction(0, "📞 Décrocher", acceptPending)
            .addAction(0, "✕ Refuser",    refusePending)
            .build();
    }

    private void startRingtone() {
        try {
            // Un 2e appel remplace la sonnerie en cours au lieu de la laisser tourner.
            if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
            // getIdentifier returns 0 when the raw resource is absent, and MediaPlayer.create can
            // return null. In both cases the code falls back to the system's default ringtone URI.
            int ringtoneRes = getResources().getIdentifier("notif_corne", "raw", getPackageName());
            if (ringtoneRes != 0)
                mediaPlayer = MediaPlayer.create(this, ringtoneRes);
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(this,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
                mediaPlayer.prepare();
            }
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
            Log.d(TAG, "Ringtone started");
        } catch (Exception e) {
            Log.e(TAG, "Ringtone failed: " + e.getMessage());
        }
    }

    private void startVibration() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                vibrator = vm.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            }
            // The pattern waits 0 ms, then vibrates 500 ms on, 500 ms off, 500 on, 500 off. With a
            // repeat index of 0, this 2 s cycle loops until vibrator.cancel() in stopRinging.
            long[] pattern = {0, 500, 500, 500, 500};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            else
                vibrator.vibrate(pattern, 0);
        } catch (Exception e) {
            Log.w(TAG, "Vibration failed: " + e.getMessage());
        }
    }

    private void launchCallActivity() {
        try {
            Intent callIntent = new Intent(this, IncomingCallActivity.class);
            callIntent.putExtra("caller_name",  callerName);
            callIntent.putExtra("caller_photo", callerPhoto != null ? callerPhoto : "");
            callIntent.putExtra("caller_id",    callerId    != null ? callerId    : "");
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(callIntent);
            Log.d(TAG, "IncomingCallActivity launched");
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch activity: " + e.getMessage());
        }
    }

    /**
     * stopRinging can run more than once, for example from the timeout and then again from
     * onDestroy. Each resource is nulled after release, so a later call skips it. The handler is
     * cleared first so a pending timeout cannot call back in.
     */
    private void stopRinging() {
        Log.d(TAG, "stopRinging");
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            try { if (mediaPlayer.isPlaying()) mediaPlayer.stop(); } catch (Exception ignored) {}
            try { mediaPlayer.release(); } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
            vibrator = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
            wakeLock = null;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIFICATION_ID);
        // The notification is removed both with nm.cancel and with stopForeground(true) before the
        // service stops itself.
        stopForeground(true);
        stopSelf();
    }

    private void timeout() {
        Log.d(TAG, "Timeout — no answer");
        stopRinging();
    }

    /**
     * Accepting only silences the ring and leaves IncomingCallActivity open. refuse and
     * stopFromPush also dismiss that activity.
     */
    public static void accept(Context context) {
        if (sInstance != null) sInstance.stopRinging();
    }

    public static void refuse(Context context) {
        if (sInstance != null) sInstance.stopRinging();
        // Also dismiss Activity if open
        try { IncomingCallActivity.dismiss(); } catch (Exception ignored) {}
    }

    public static void stopFromPush(Context context) {
        if (sInstance != null) sInstance.stopRinging();
        try { IncomingCallActivity.dismiss(); } catch (Exception ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // sInstance is cleared before cleanup, so the static entry points stop reaching a service
        // that is being destroyed.
        sInstance = null;
        stopRinging();
        super.onDestroy();
    }
}
