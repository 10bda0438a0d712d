package fr.telrerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import fr.telrerex.stub.serveur.MarinaServerStub;

import java.nio.file.Paths;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Banc d'essai commun : serveur de remplacement, session, réseau validé, WorkManager neuf. */
final class Banc {
    private Banc() {}

    static MarinaServerStub serveur;

    /** Prépare un test : renvoie l'application. */
    static Application preparer() {
        if (serveur == null) {
            serveur = MarinaServerStub.start(0, Paths.get("stubs/server/data/port.json"),
                Paths.get("stubs/server/data/land.txt"));
        }
        serveur.setFailure(0);
        serveur.setPortConditions(Paths.get("stubs/server/data/port.json"));
        System.setProperty("marina.server", serveur.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        CookieManager.getInstance().setCookie(serveur.baseUrl(), "PHPSESSID=essai");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.POST_NOTIFICATIONS);
        reseau(true);
        // Le singleton de WorkManager survit à l'Application d'un test : on le refait.
        WorkManagerImpl ancien = WorkManagerImpl.getInstance();
        if (ancien != null) ancien.cancelAllWork();
        WorkManagerImpl.setDelegate(null);
        try {
            java.lang.reflect.Field f = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    /** Réseau validé (le travail contraint CONNECTED part tout seul) ou sans validation (il attend). */
    static void reseau(boolean enLigne) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (enLigne) shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        // Les écouteurs déjà inscrits (WorkManager) apprennent le changement.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            cb.onCapabilitiesChanged(cm.getActiveNetwork(), nc);
    }

    /** Fait tourner le looper principal jusqu'à ce que la condition tienne (500 essais de 20 ms au plus). */
    static boolean attendre(java.util.function.BooleanSupplier cond) {
        // Compté en essais : avec instrumentedPackages, l'horloge de Banc suit celle de Robolectric.
        for (int essai = 0; essai < 500; essai++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return cond.getAsBoolean();
    }

    /** Attend que chaque travail de la chaîne unique soit terminé ou replanifié après un essai. */
    static void attendreTravail(Context ctx, String unique) {
        attendre(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(unique).get();
                if (infos.isEmpty()) return false;
                for (WorkInfo w : infos) {
                    boolean fini = w.getState().isFinished()
                        || (w.getState() == WorkInfo.State.ENQUEUED && w.getRunAttemptCount() > 0);
                    if (!fini) return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Fix GPS donné par la plateforme, à l'heure de l'horloge Robolectric, puis looper principal. */
    static void position(double lat, double lng, float vitesseMs) {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5f);
        l.setSpeed(vitesseMs);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Mise à jour d'Activity Recognition diffusée au récepteur de l'app. */
    static void activite(int type, int confiance) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, ActivityRecognitionReceiver.class).putExtra(
            ActivityRecognitionResult.EXTRA_RESULT, new ActivityRecognitionResult(
                new DetectedActivity(type, confiance), System.currentTimeMillis(), SystemClock.elapsedRealtime())));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
