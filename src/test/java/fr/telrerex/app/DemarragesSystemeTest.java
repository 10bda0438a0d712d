/*
 * Drives the app through the entry points the system would call: push messages handed to
 * PushService, BOOT_COMPLETED sent to BootReceiver, firing of the scheduled morning alarm, and
 * activity resumes or a new push token that trigger a device report. The helpers chain: push
 * builds the message, sonnerie takes the service start that PushService requested and runs
 * CallRingerService on it, pleinEcran unwraps its full-screen intent, ecran builds
 * IncomingCallActivity from it, and bouton finds the control to click. Each test starts from
 * Banc.preparer, and time moves only through the Robolectric looper clock.
 */
package fr.telrerex.app;

import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Ce que lance le système : push d'appel, redémarrage, alarme du matin, rapport d'appareil. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "fr.telrerex.app")
public class DemarragesSystemeTest {
    private Application app;
    private String base;

    @Before public void setUp() {
        app = Banc.preparer();
        // Kept to build the exact URLs that launch intents are expected to carry.
        base = Banc.serveur.baseUrl();
    }

    private void push(String type) {
        // The service is created and onMessageReceived is called directly; caller_id 42 and
        // caller_name Jean are the values later checked in the full-screen intent and the chat
        // URL.
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage.Builder(
            "x@fcm.googleapis.com").addData("type", type).addData("caller_name", "Jean")
            .addData("caller_id", "42").build());
    }

    /** Push d'appel : le service demandé par PushService, lancé comme le ferait le système. */
    private CallRingerService sonnerie() {
        push("call");
        // Dequeues the start request, so each call consumes the one start that this push produced.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(CallRingerService.class.getName(), i.getComponent().getClassName());
        // startId 1 mirrors a first start delivered by the system; the started service instance is
        // returned so the test can inspect its foreground state.
        return Robolectric.buildService(CallRingerService.class, i).create().startCommand(0, 1).get();
    }

    /** L'intent plein écran de la notification au premier plan du service. */
    private static Intent pleinEcran(CallRingerService s) {
        // The PendingIntent's shadow gives back the Intent it would launch, without sending it.
        return shadowOf(shadowOf(s).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
    }

    private static IncomingCallActivity ecran(Intent i) {
        return Robolectric.buildActivity(IncomingCallActivity.class, i).setup().get();
    }

    /** Le bouton cliquable (l'enveloppe) qui porte ce libellé. */
    private static View bouton(Activity a, String libelle) {
        ArrayList<View> vues = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(vues, libelle, View.FIND_VIEWS_WITH_TEXT);
        View v = vues.get(0);
        while (!v.isClickable()) v = (View) v.getParent();
        return v;
    }

    @Test public void pushDAppelSonneEnPleinEcranEtDecrocherOuvreLeChat() {
        CallRingerService s = sonnerie();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(Notification.CATEGORY_CALL, n.category);
        Intent fs = pleinEcran(s);
        assertEquals(IncomingCallActivity.class.getName(), fs.getComponent().getClassName());
        assertEquals("Jean", fs.getStringExtra("caller_name"));
        assertEquals("42", fs.getStringExtra("caller_id"));

        IncomingCallActivity ecran = ecran(fs);
        bouton(ecran, "Décrocher").performClick();
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(s).isForegroundStopped());
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        // The caller_id 42 becomes open_chat=42, and call_accept=1 marks the answered call.
        assertEquals(base + "/index.php?open_chat=42&call_accept=1", chat.getStringExtra("launch_url"));
        assertTrue(ecran.isFinishing());

        // «Décrocher» de la notification : MainActivity ouvre le chat et la sonnerie s'arrête.
        s = sonnerie();
        Intent notif = shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent();
        // Building MainActivity from the notification's content intent alone must stop the ringing
        // service.
        Robolectric.buildActivity(MainActivity.class, notif).setup();
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void refuserPushDeFinEtSilenceDe45sArretentLaSonnerie() {
        CallRingerService s = sonnerie();
        IncomingCallActivity ecran = ecran(pleinEcran(s));
        bouton(ecran, "Refuser").performClick();
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(ecran.isFinishing());

        s = sonnerie();
        ecran = ecran(pleinEcran(s));
        // A call_end push arriving while the screen is shown stops the ringer and closes the
        // screen.
        push("call_end");
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(ecran.isFinishing());

        s = sonnerie();
        // At 44 s it still rings and one more second stops it, so the silence timeout falls
        // between 44 and 45 s.
        ShadowLooper.idleMainLooper(44, SECONDS);
        assertFalse(shadowOf(s).isStoppedBySelf());
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(s).isForegroundStopped());

        // 2e appel pendant la sonnerie : le lecteur du 1er est libéré, pas laissé en boucle.
        s = sonnerie();
        // The private player is read before the second call so its final state can be checked
        // after the new start.
        MediaPlayer premier = ReflectionHelpers.getField(s, "mediaPlayer");
        push("call");
        // The second start goes to the same service instance with startId 2; the first player must
        // then reach END, that is, be released.
        s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(premier).getState());
    }

    private void redemarrage() {
        // setClass aims the broadcast at BootReceiver only, and the idle lets it run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        ShadowLooper.idleMainLooper();
    }

    /** Transitions du geofence reçues par MooringGeofenceReceiver. */
    private List<Intent> transitions() {
        List<Intent> out = new ArrayList<>();
        // The shadow keeps every broadcast sent during the test, so this list grows cumulatively.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getComponent() != null
                && i.getComponent().getClassName().equals(MooringGeofenceReceiver.class.getName())) out.add(i);
        }
        return out;
    }

    @Test public void redemarrageReposeLeGeofenceDuMouillageEtLeRappelDuMatin() {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Mouillage levé : les coordonnées restent, seul le drapeau tombe.
        SharedPreferences m = app.getSharedPreferences("mooring_prefs", 0);
        // Coordinates are stored as raw double bits; with mooring_set false, a boot must plan only
        // the morning alarm, so a fix exactly on the mooring yields no transition.
        m.edit().putBoolean("mooring_set", false)
            .putLong("mooring_lat_bits", Double.doubleToLongBits(48.6335))
            .putLong("mooring_lng_bits", Double.doubleToLongBits(-2.0315)).commit();
        redemarrage();
        // getNextScheduledAlarm takes the alarm off the shadow's list, unlike
        // peekNextScheduledAlarm used later.
        ScheduledAlarm a = shadowOf(am).getNextScheduledAlarm();
        assertEquals(MorningTraceReceiver.class.getName(),
            shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        Banc.position(48.6335, -2.0315, 0f);
        assertTrue(transitions().isEmpty());

        // Mouillage posé, tel qu'un redémarrage le laisse : les préférences, sans geofence.
        m.edit().putBoolean("mooring_set", true).commit();
        redemarrage();
        Banc.position(48.6335, -2.0315, 0f);
        // With the flag set, the boot re-registers the geofence, and the same fix now gives
        // exactly one ENTER.
        assertEquals(1, transitions().size());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER,
            GeofencingEvent.fromIntent(transitions().get(0)).getGeofenceTransition());
    }

    @Test public void rappelDuMatinNotifieLaTraceActiveSeConsigneEtSeReplanifie() {
        // Calendar suit l'heure réelle, l'app compare à l'horloge Robolectric : on se place à 7 h aujourd'hui.
        Calendar huit = Calendar.getInstance();
        huit.set(Calendar.HOUR_OF_DAY, 8);
        huit.set(Calendar.MINUTE, 0);
        huit.set(Calendar.SECOND, 0);
        huit.set(Calendar.MILLISECOND, 0);
        // 3_600_000 ms is one hour: the clock sits at 7:00, so the 8:00 alarm is still ahead and
        // must be planned for today.
        SystemClock.setCurrentTimeMillis(huit.getTimeInMillis() - 3_600_000L);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        SharedPreferences alarmes = app.getSharedPreferences("alarm_sync", 0);
        redemarrage();
        ScheduledAlarm a = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(huit.getTimeInMillis(), a.triggerAtTime);

        // Sans trace : rien à notifier, mais le déclenchement est consigné et l'alarme replanifiée.
        ShadowLooper.idleMainLooper(1, HOURS);
        shadowOf(am).fireAlarm(a);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(1, alarmes.getInt("morning_trace_count", 0));
        // The report reaches the server asynchronously, hence the polling wait for exactly one.
        assertTrue(Banc.attendre(() -> Banc.serveur.received("/api/marina/alarm_report.php").size() == 1));
        ScheduledAlarm demain = shadowOf(am).peekNextScheduledAlarm();
        // After firing, the next alarm is the same 8:00 one day later.
        huit.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(huit.getTimeInMillis(), demain.triggerAtTime);

        WidgetHelper.getTracePrefs(app).edit().putBoolean("active", true).commit();
        shadowOf(am).fireAlarm(demain);
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // With a trace active, the second firing posts a notification that opens the public map;
        // the count reaches 2 and a second report is sent.
        assertEquals("⛵ Votre trace est toujours active", shadowOf(n).getContentTitle().toString());
        Intent ouvre = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), ouvre.getComponent().getClassName());
        assertEquals(base + "/public/marina/map.php", MainActivity.urlDe(ouvre));
        assertEquals(2, alarmes.getInt("morning_trace_count", 0));
        assertTrue(Banc.attendre(() -> Banc.serveur.received("/api/marina/alarm_report.php").size() == 2));
    }

    @Test public void rapportDAppareilQuandUnePermissionOuLeJetonChange() {
        String chemin = "/api/marina/device_report.php";
        SharedPreferences p = app.getSharedPreferences("marina_prefs", 0);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The saved permission signature marks that the first report was handled; Banc grants
        // location but not the camera, hence when_in_use and 0.
        assertTrue(Banc.attendre(() -> p.contains("perm_signature")));
        Map<String, String> r = Banc.serveur.received(chemin).get(0);
        assertEquals("when_in_use", r.get("perm_location"));
        assertEquals("0", r.get("perm_camera"));

        // A resume with nothing changed must send nothing, so the report after the camera grant
        // lands at index 1.
        c.pause().resume(); // rien n'a changé
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        c.pause().resume();
        assertTrue(Banc.attendre(() -> Banc.serveur.received(chemin).size() >= 2));
        assertEquals("1", Banc.serveur.received(chemin).get(1).get("perm_camera"));

        Robolectric.setupService(PushService.class).onNewToken("jeton-7");
        // Exactly 3 shows that the token change alone added one report, carrying the new token.
        assertTrue(Banc.attendre(() -> Banc.serveur.received(chemin).size() == 3));
        assertEquals("jeton-7", Banc.serveur.received(chemin).get(2).get("push_token"));
    }
}
