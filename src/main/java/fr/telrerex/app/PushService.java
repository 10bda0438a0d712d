/*
 * Handles Firebase data messages for calls. Type "call" starts CallRingerService in the foreground
 * with the caller's name, photo and id. Type "call_end" stops it through stopFromPush, and any
 * other type is only logged. A new token is saved under push_token in "marina_prefs" before
 * PermissionState.envoyerSiChange runs.
 */
package fr.telrerex.app;

import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Messages push : un appel entrant fait sonner CallRingerService, une fin
 * d'appel l'arrête. Un nouveau jeton part au serveur avec le rapport d'appareil.
 */
public class PushService extends FirebaseMessagingService {
    private static final String TAG = "PushService";

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Missing keys give null here, so the type checks fail and caller extras are put as null.
        Map<String, String> d = msg.getData();
        String type = d.get("type");
        Log.d(TAG, "push " + type);
        if ("call".equals(type)) {
            Intent i = new Intent(this, CallRingerService.class)
                .putExtra("caller_name", d.get("caller_name"))
                .putExtra("caller_photo", d.get("caller_photo"))
                .putExtra("caller_id", d.get("caller_id"));
            ContextCompat.startForegroundService(this, i);
        } else if ("call_end".equals(type)) {
            CallRingerService.stopFromPush(this);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Stored first, so the token is already in preferences when envoyerSiChange runs.
        getSharedPreferences("marina_prefs", MODE_PRIVATE).edit().putString("push_token", token).apply();
        PermissionState.envoyerSiChange(this);
    }
}
