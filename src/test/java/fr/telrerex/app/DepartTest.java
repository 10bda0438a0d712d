/*
 * Drives the departure and return-to-mooring logic end to end under Robolectric, using simulated
 * positions and a clock moved forward by hand. Each test starts from a mooring in the middle of
 * the basin with its water tile cached. It triggers the geofence exit or entry, then builds the
 * service that request asked for, and feeds it positions, step counts or activities. It then
 * checks notifications, scheduled alarms, preferences, the widget and the number of requests made
 * to the test server. Timings are counted in seconds from the moment the watch service starts.
 */
package fr.telrerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.android.gms.location.DetectedActivity;

import fr.telrerex.marina.R;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

/** Départ en mer (veille, alarme, salve 2) et retour au mouillage pendant une trace, depuis les fixes GPS. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "fr.telrerex.app")
public class DepartTest {
    // Carte du serveur de remplacement : milieu du bassin ; mer au nord-ouest, derrière la digue.
    static final double PORT_LAT = 48.6335, PORT_LNG = -2.0315, MER_LAT = 48.6595, MER_LNG = -2.0495;

    /**
     * Fixed start instant in epoch milliseconds, set as the clock in setUp, so the salvo-2 trigger
     * time can be checked as an exact offset from it.
     */
    static final long DEBUT = 1_750_000_000_000L;

    private Application app;
    private SharedPreferences mp;
    private NotificationManager nm;
    private ShadowAlarmManager alarmes;

    @Before public void setUp() {
        app = Banc.preparer();
        SystemClock.setCurrentTimeMillis(DEBUT);
        nm = app.getSystemService(NotificationManager.class);
        alarmes = shadowOf(app.getSystemService(AlarmManager.class));
        mp = app.getSharedPreferences("mooring_prefs", 0);
        // SharedPreferences has no double type, so the coordinates are stored as their raw long
        // bits; commit() is synchronous, so the mooring is in place before the tile is fetched.
        mp.edit().putLong("mooring_lat_bits", Double.doubleToLongBits(PORT_LAT))
            .putLong("mooring_lng_bits", Double.doubleToLongBits(PORT_LNG))
            .putBoolean("mooring_set", true).commit();
        // The water tile is needed before any test can judge whether a path stays on water, so
        // setUp blocks until it appears in the cache or fails the test.
        WaterTile.fetchAndCache(app, PORT_LAT, PORT_LNG);
        assertTrue(Banc.attendre(() -> app.getSharedPreferences("water_tile", 0).contains("tile")));
    }

    /** Sortie du geofence : la veille de départ que l'app demande, lancée. */
    private DepartureWatchService veille() {
        // Robolectric records service starts without running them, so the intent is taken from the
        // recorded queue, checked, and used to create and start the service by hand.
        MooringTransitions.onExit(app);
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(DepartureWatchService.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildService(DepartureWatchService.class, i).create().startCommand(0, 1).get();
    }

    private static void avancer(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    /** Un fix 12 s après le précédent (la veille demande un fix toutes les 10 s). */
    private static void fix(double lat, double lng, float v) {
        avancer(12);
        Banc.position(lat, lng, v);
    }

    /**
     * String.valueOf turns a missing title into the text "null", so a null result here means only
     * that no notification with that id is posted.
     */
    private String titre(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String action(ShadowAlarmManager.ScheduledAlarm a) {
        // The alarm's PendingIntent keeps the broadcast it wraps, so its target can be asserted
        // and its action returned for comparison.
        Intent i = shadowOf(a.operation).getSavedIntent();
        assertEquals(DepartureAlarmReceiver.class.getName(), i.getComponent().getClassName());
        return i.getAction();
    }

    /**
     * Counts every departure notice the shared test server has received so far; tests compare it
     * with a baseline taken at their start, not with an absolute number.
     */
    private static int avis() {
        return Banc.serveur.received("/api/marina/notify_departure.php").size();
    }

    /**
     * Timeline: the watch starts at t = 0, the two positions arrive at t = 12 and t = 24 s, and
     * CONFIRM is reached at t = 46 s. PERSIST follows at t = 151 s, and salvo 2 is scheduled at
     * 750 s, which is 600 s after PERSIST at 150 s.
     */
    @Test public void departEnMerNotifDouceAlarmeA150sPuisSalve2() throws Exception {
        int avant = avis();
        DepartureWatchService s = veille();
        fix(PORT_LAT, PORT_LNG, 0f);
        fix(MER_LAT, MER_LNG, 3f);                     // le trajet passe la digue : preuve de sortie
        avancer(22);                                    // t = 46 s : CONFIRM
        assertEquals("⛵ Départ en mer ?", titre(DepartureWatchService.SOFT_NOTIF_ID));
        assertTrue(Banc.attendre(() -> avis() == avant + 1));

        avancer(105);                                   // t = 151 s : PERSIST, 3 km et preuve
        assertEquals("⛵ Départ en mer confirmé", titre(DepartureWatchService.ALARM_NOTIF_ID));
        ShadowAlarmManager.ScheduledAlarm salve2 = alarmes.peekNextScheduledAlarm();
        assertEquals(DepartureAlarmReceiver.ACTION_SALVO2, action(salve2));
        assertEquals(DEBUT + 750_000L, salve2.getTriggerAtMs()); // 10 min après le PERSIST
        // The alarm runs for 60 s (t = 211 s); after that the notification is removed and the
        // watch service has stopped itself.
        avancer(60);                                    // l'alarme dure 60 s
        assertNull(titre(DepartureWatchService.ALARM_NOTIF_ID));
        assertTrue(shadowOf(s).isStoppedBySelf());

        // Salve 2 : dernier fix connu en mer, au-delà de la digue → l'alarme revient, arrêt programmé.
        alarmes.fireAlarm(salve2);
        // Firing the alarm only queues the broadcast; idling the main looper makes the receiver
        // run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("⛵ Départ en mer confirmé", titre(DepartureWatchService.ALARM_NOTIF_ID));
        ShadowAlarmManager.ScheduledAlarm stop = alarmes.peekNextScheduledAlarm();
        assertEquals(DepartureAlarmReceiver.ACTION_STOP, action(stop));
        alarmes.fireAlarm(stop);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(titre(DepartureWatchService.ALARM_NOTIF_ID));

        // Mouillage sous la passe, sortie droit au nord : le trajet reste sur l'eau, la porte franchie prouve.
        mp.edit().putLong("mooring_lng_bits", Double.doubleToLongBits(-2.0225)).putBoolean("gate_dehors", true).commit();
        Banc.position(MER_LAT, -2.0225, 3f);
        // The salvo-2 broadcast is sent again directly through its PendingIntent, so it runs a
        // second time against the changed mooring and the last known position.
        salve2.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("⛵ Départ en mer confirmé", titre(DepartureWatchService.ALARM_NOTIF_ID));
        // Fires the stop alarm that this second salvo scheduled, clearing the alarm before the
        // trace case.
        alarmes.fireAlarm(alarmes.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        // Trace lancée entre-temps : la salve 2 ne dit plus rien.
        WidgetHelper.getTracePrefs(app).edit().putBoolean("active", true).commit();
        salve2.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(titre(DepartureWatchService.ALARM_NOTIF_ID));
    }

    /**
     * Same path as the first test, but with automatic tracing on: two positions bring t to 24 s,
     * and 127 more seconds reach 151 s, past CONFIRM and PERSIST. The soft notification then
     * reports a started trace instead of asking, and exactly one alarm (salvo 2) is scheduled.
     */
    @Test public void traceAutoPuisAnnulerEffaceNotifsEtSalve2() throws Exception {
        Automations.setTraceAuto(app, true);
        int avant = avis();
        veille();
        fix(PORT_LAT, PORT_LNG, 0f);
        fix(MER_LAT, MER_LNG, 3f);
        avancer(127);                                   // CONFIRM puis PERSIST
        Notification douce = shadowOf(nm).getNotification(DepartureWatchService.SOFT_NOTIF_ID);
        assertEquals("🧭 Trace démarrée", titre(DepartureWatchService.SOFT_NOTIF_ID));
        assertEquals(1, alarmes.getScheduledAlarms().size());
        assertTrue(Banc.attendre(() -> avis() == avant + 1)); // (ne déborde pas sur le test suivant)

        assertEquals("❌ Annuler", String.valueOf(douce.actions[0].title));
        // Pressing Cancel must remove both notifications, record the dismissal in the mooring
        // preferences and unschedule salvo 2.
        douce.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(titre(DepartureWatchService.SOFT_NOTIF_ID));
        assertNull(titre(DepartureWatchService.ALARM_NOTIF_ID));
        assertTrue(mp.getBoolean("departure_dismissed", false));
        assertTrue(alarmes.getScheduledAlarms().isEmpty());
    }

    /**
     * Positions at t = 12 and 24 s stay inside the basin, so CONFIRM at t = 46 s finds no evidence
     * of departure: nothing is shown and the watch keeps running.
     */
    @Test public void sansPreuveOnAttendPuisPreuveTardiveSansProposition() {
        int avant = avis();
        DepartureWatchService s = veille();
        fix(PORT_LAT, PORT_LNG, 0f);
        fix(PORT_LAT, -2.0250, 1f);                     // 480 m dans le bassin : ni porte ni côte
        avancer(22);                                    // CONFIRM : pas de notif, la veille continue
        assertNull(titre(DepartureWatchService.SOFT_NOTIF_ID));
        assertFalse(shadowOf(s).isStoppedBySelf());

        // Proposals are turned off before the evidence arrives at t = 58 s. At PERSIST (t = 153 s)
        // the server is still told about the departure, but no notification or alarm appears.
        UsageProfile.setProposerDepart(app, false);
        fix(MER_LAT, MER_LNG, 3f);                      // preuve arrivée après le CONFIRM
        avancer(95);                                    // PERSIST : avis au serveur, ni notif ni alarme
        assertTrue(Banc.attendre(() -> avis() == avant + 1));
        assertNull(titre(DepartureWatchService.SOFT_NOTIF_ID));
        assertNull(titre(DepartureWatchService.ALARM_NOTIF_ID));
    }

    /**
     * Three cases, each starting from at_boat = true, that must each end the watch at CONFIRM as a
     * visit to the port. The cases are 15 steps counted (10400 to 10415), a speed of 7 m/s (about
     * 25 km/h), and walking reported with confidence 90. Each case adds exactly one outgoing
     * logbook record.
     */
    @Test public void marchePasOuVitesseA45sFinDeVisiteAuPort() {
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor podometre = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(podometre);
        // The clock is not reset between cases, so each case's 46 s follow the previous case's.
        for (int cas = 0; cas < 3; cas++) {
            mp.edit().putBoolean("at_boat", true).commit();
            int n = sorties().size();
            DepartureWatchService s = veille();
            avancer(20);
            if (cas == 0) {                             // 15 pas
                for (float v : new float[] {10400, 10415})
                    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(podometre).setValues(new float[] {v}).build());
            } else if (cas == 1) {
                Banc.position(PORT_LAT, PORT_LNG, 7f);  // 25 km/h : en voiture
            } else {
                Banc.activite(DetectedActivity.WALKING, 90);
            }
            avancer(26);                                // CONFIRM
            assertTrue(shadowOf(s).isStoppedBySelf());
            assertFalse(mp.getBoolean("at_boat", true));
            // Counted as distinct tokens, so a record that is both still queued and already
            // received by the server counts only once.
            assertEquals(n + 1, sorties().size());
        }
    }

    /** Sorties consignées : en attente dans le SAS ou déjà reçues par le serveur (jetons). */
    private Set<String> sorties() {
        Set<String> t = new HashSet<>();
        // Pending outgoing rows and outgoing visits already received by the server are merged into
        // one set of tokens.
        for (PendingLogbookStore.Row r : new PendingLogbookStore(app).all()) if ("out".equals(r.dir)) t.add(r.token);
        for (Map<String, String> v : Banc.serveur.visits()) if ("out".equals(v.get("dir"))) t.add(v.get("client_token"));
        return t;
    }

    /**
     * With a trace active, staying still at the mooring for two minutes must request the trace
     * stop, post a high-importance notification, update the trace widget and then stop the
     * proximity service.
     */
    @Test public void immobileAuMouillagePendantUneTraceDemandeLArret() {
        SharedPreferences tp = WidgetHelper.getTracePrefs(app);
        tp.edit().putBoolean("active", true).commit();
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int widget = shadowOf(awm).createWidget(TraceWidgetProvider.class, R.layout.widget_trace);
        MooringTransitions.onEnter(app);
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(ProximityMonitorService.class.getName(), i.getComponent().getClassName());
        ProximityMonitorService s = Robolectric.buildService(ProximityMonitorService.class, i)
            .create().startCommand(0, 1).get();

        Banc.activite(DetectedActivity.STILL, 90);
        Banc.position(PORT_LAT, PORT_LNG, 0f);          // au mouillage : minuterie lancée
        // After 60 s at the mooring, a distant position must reset the timer, so the later two
        // minutes are counted from the return only.
        avancer(60);
        Banc.position(MER_LAT, MER_LNG, 2f);            // reparti au loin : minuterie remise à zéro
        avancer(310);                                   // cadence lointaine : 5 min
        Banc.activite(DetectedActivity.STILL, 90);
        Banc.position(PORT_LAT, PORT_LNG, 0f);
        assertFalse(tp.getBoolean("auto_stop_requested", false));
        // Four rounds of 31 s add 124 s, just over two minutes of positions at the mooring; the
        // request must not appear before this loop.
        for (int k = 0; k < 4; k++) {                   // 2 min au mouillage, fixes toutes les 30 s
            avancer(31);
            Banc.position(PORT_LAT, PORT_LNG, 0f);
        }
        assertTrue(tp.getBoolean("auto_stop_requested", false));
        assertEquals("⚓ Mouillage", titre(9003));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(
            shadowOf(nm).getNotification(9003).getChannelId()).getImportance());
        assertTrue(shadowOf(nm).getNotification(9003).extras.getCharSequence(Notification.EXTRA_TEXT)
            .toString().startsWith("Trace arrêtée"));
        assertEquals("⚓ Arrêt demandé", ((TextView) shadowOf(awm).getViewFor(widget)
            .findViewById(R.id.widget_trace_state)).getText().toString());
        // The service is still running right after the request and has stopped itself 5 s later.
        assertFalse(shadowOf(s).isStoppedBySelf());
        avancer(5);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
