// Stand-in for Google Play services' ActivityRecognitionClient, written for this project (not the
// maker's code): there are no sensors to model, so it only keeps the PendingIntents it is given
// (results are broadcast by hand with ActivityRecognitionResult.EXTRA_RESULT).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionClient {
    // Statique : une autre instance du client peut retirer la demande.
    private static final List<PendingIntent> REQUESTS = new ArrayList<>();

    ActivityRecognitionClient(Context context) {}

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        if (callbackIntent == null) throw new NullPointerException("callbackIntent");
        synchronized (REQUESTS) {
            REQUESTS.remove(callbackIntent);
            REQUESTS.add(callbackIntent);
        }
        return LocationServices.done(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (REQUESTS) {
            REQUESTS.remove(callbackIntent);
        }
        return LocationServices.done(null);
    }
}
