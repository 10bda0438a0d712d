package fr.telrerex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Après un redémarrage : le geofence du mouillage et le rappel du matin sont perdus, on les repose. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        MooringHelper.reregisterIfNeeded(ctx);
        AlarmSync.planifierMatin(ctx);
    }
}
