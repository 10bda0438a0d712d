// Stand-in for Google Play services' ActivityRecognitionResult, written for this project (not the
// maker's code): the detected activities, carried in an intent as a Serializable extra under
// EXTRA_RESULT (nothing here reads sensors; a test puts one into a broadcast intent).
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Clé de l'extra (Serializable) qui porte le résultat dans un intent. */
    public static final String EXTRA_RESULT = "com.google.android.gms.location.stand_in.ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> activities;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time,
                                     long elapsedRealtimeMillis) {
        this(Collections.singletonList(mostProbableActivity), time, elapsedRealtimeMillis);
    }

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time,
                                     long elapsedRealtimeMillis) {
        if (probableActivities == null || probableActivities.isEmpty()) {
            throw new IllegalArgumentException("Must have at least 1 detected activity");
        }
        for (DetectedActivity a : probableActivities) {
            if (a == null) throw new IllegalArgumentException("null activity");
        }
        // Les heures de détection ne sont lues par personne ici.
        this.activities = new ArrayList<>(probableActivities);
    }

    /** L'activité de plus forte confiance (la première en cas d'égalité). */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = activities.get(0);
        for (DetectedActivity a : activities) {
            if (a.getConfidence() > best.getConfidence()) best = a;
        }
        return best;
    }

    public static boolean hasResult(Intent intent) {
        return extractResult(intent) != null;
    }

    /** Le résultat porté par l'intent, ou null s'il n'en porte pas. */
    @SuppressWarnings("deprecation")
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_RESULT)) return null;
        Object o = intent.getSerializableExtra(EXTRA_RESULT);
        return o instanceof ActivityRecognitionResult ? (ActivityRecognitionResult) o : null;
    }
}
