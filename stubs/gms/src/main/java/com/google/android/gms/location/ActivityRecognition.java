// Stand-in for Google Play services' ActivityRecognition, written for this project (not the
// maker's code): hands out an ActivityRecognitionClient (no sensors are modelled).
package com.google.android.gms.location;

import android.content.Context;

public final class ActivityRecognition {
    private ActivityRecognition() {}

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
