package fr.telrerex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/** Arrivées et départs au mouillage : geofence, veille d'approche sur des fixes GPS, retours ambigus. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "fr.telrerex.app")
public class ArriveeTest {
    // Milieu du bassin sur la carte du serveur de remplacement.
    static final double LAT = 48.6335, LNG = -2.0315;
    // Heure de l'app (horloge Robolectric) ; celle du test reste l'heure réelle.
    static final long T0 = 1_750_000_000_000L;
    Application app;
    SharedPreferences mp;
    MainActivity.Pont pont;

    @Before public void avant() {
        app = Banc.preparer();
        SystemClock.setCurrentTimeMillis(T0);
        mp = app.getSharedPreferences("mooring_prefs", 0);
        pont = new MainActivity.Pont(app);
    }

    /** Fix à m mètres au nord du mouillage, s secondes après le précédent. */
    void fix(int s, double m) {
        fix(s, LAT + m / 111_200, LNG);
    }

    void fix(int s, double lat, double lng) {
        ShadowLooper.idleMainLooper(s, TimeUnit.SECONDS);
        Banc.position(lat, lng, 2f);
    }

    /** Vide les démarrages de services demandés ; vrai si la classe en était. */
    boolean demande(Class<?> c) {
        boolean vu = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            vu |= i.getComponent().getClassName().equals(c.getName());
        return vu;
    }

    /** Intervalle demandé au GPS par la veille (le geofence, lui, écoute à 0). */
    long cadence() {
        List<LocationRequest> l = shadowOf(app.getSystemService(LocationManager.class))
            .getLocationRequests(LocationManager.GPS_PROVIDER);
        return l.stream().mapToLong(LocationRequest::getIntervalMillis).max().orElse(-1);
    }

    Notification notif() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PortVisitReceiver.NOTIF_ID);
    }

    static String titre(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    /** La visite suivante reçue par le serveur (après synchro du SAS). */
    static Map<String, String> visite(int avant) {
        Banc.attendre(() -> Banc.serveur.visits().size() > avant);
        return Banc.serveur.visits().get(avant);
    }

    /** Mouillage posé par la page, puis la veille lancée comme l'app la démarre. */
    void veille() {
        veille(Robolectric.buildService(ApproachWatchService.class).create());
    }

    /** Idem, le démarrage allant à ce service-là (déjà créé, voire déjà en veille). */
    void veille(ServiceController<ApproachWatchService> service) {
        pont.definirMouillage(LAT, LNG);
        shadowOf(getMainLooper()).idle();
        demande(ApproachWatchService.class);
        service.startCommand(0, 1);
    }

    @Test public void geofenceNeReveillePasLaVeilleDesactivee() {
        pont.setVeilleApproche(false);
        pont.definirMouillage(LAT, LNG);
        fix(0, 20);   // ENTER du cercle de 100 m
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
            && i.getComponent().getClassName().equals(MooringGeofenceReceiver.class.getName())));
        assertFalse(demande(ApproachWatchService.class));
    }

    @Test public void veilleArriveePuisDepartAuLargeOuParEloignement() {
        int avant = Banc.serveur.visits().size();
        // Veille lancée sur un premier mouillage ; celui du bassin, posé pendant qu'elle tourne, est suivi.
        pont.definirMouillage(48.6595, -2.0495);
        veille(Robolectric.buildService(ApproachWatchService.class).create().startCommand(0, 1));
        assertEquals(60_000, cadence());
        fix(0, 300);
        assertEquals(12_000, cadence());
        fix(12, 80);  // approche sous 100 m → arrivée
        assertEquals("⚓ Arrivée au port consignée", titre(notif()));

        // Anti-rebond : au large dans la minute qui suit l'arrivée, visite non prouvée (80 m > 40 m).
        fix(12, 600);
        assertEquals(25_000, cadence());
        fix(25, 600);
        assertFalse(demande(DepartureWatchService.class));
        assertFalse(mp.contains("last_exit_ts"));
        fix(25, 600);
        fix(25, 600); // série tenue 25 s au-delà de 500 m → départ
        assertTrue(demande(DepartureWatchService.class));
        assertTrue(mp.getLong("last_exit_ts", 0) > 0);

        // Retour (invite ambiguë), puis sortie lente : entre 180 et 500 m il faut +25 m en 75 s.
        fix(25, 80);
        for (int i = 0; i < 7; i++) fix(12, 170);   // entre 100 et 180 m : rien ne bouge
        for (int i = 0; i < 4; i++) fix(12, 185);   // série tenue, mais +15 m seulement
        assertFalse(demande(DepartureWatchService.class));
        fix(12, 200);
        assertTrue(demande(DepartureWatchService.class));

        Map<String, String> v = visite(avant);
        assertEquals("in", v.get("dir"));
        assertEquals("1", v.get("auto"));
    }

    @Test public void porteFranchieVersLeLargeDonneLeDepartAussitot() {
        pont.setPortePort("{\"gate\":{\"center_lat\":48.643,\"center_lng\":-2.0225,"
            + "\"orientation_deg\":90,\"out_bearing_deg\":0,\"length_m\":120}}");
        veille();   // hors du cercle quand la veille part : au port, loin du mouillage
        fix(0, 48.6420, -2.0225);   // dans le port, à 110 m de la porte
        assertEquals(3_000, cadence());
        assertFalse(demande(DepartureWatchService.class));
        fix(3, 48.6440, -2.0225);   // passé la porte, côté large
        assertTrue(demande(DepartureWatchService.class));
        assertTrue(mp.getBoolean(ApproachWatchService.KEY_GATE_OUT, false));
        assertTrue(mp.getLong("last_exit_ts", 0) > 0);

        // Rentré derrière la porte sans revenir au mouillage, ressorti 2 min après, la veille de
        // départ finie sans suggestion : la porte la relance.
        fix(60, 48.6420, -2.0225);
        fix(70, 48.6440, -2.0225);
        assertTrue(demande(DepartureWatchService.class));

        // Même aller-retour, « ⛵ Départ en mer ? » déjà montré : départ déjà compté.
        mp.edit().putLong("suggest_trace_start_ts", System.currentTimeMillis()).commit();
        fix(60, 48.6420, -2.0225);
        fix(70, 48.6440, -2.0225);
        assertFalse(demande(DepartureWatchService.class));

        // Nouvelle veille partie au mouillage : la porte redonne le départ.
        mp.edit().putBoolean("in_geofence_zone", true).commit();
        veille();
        fix(60, 48.6420, -2.0225);
        fix(3, 48.6440, -2.0225);
        assertTrue(demande(DepartureWatchService.class));
    }

    @Test public void retourCourtSilencieuxRetourAmbiguEtSesDeuxReponses() throws Exception {
        mp.edit().putLong("last_exit_ts", T0 - 3 * 60_000).putFloat("away_max_dist", 250).commit();
        assertFalse(MooringTransitions.onEnter(app));
        assertNull(notif());

        mp.edit().putLong("last_exit_ts", T0 - 20 * 60_000).putFloat("away_max_dist", 800).commit();
        assertFalse(MooringTransitions.onEnter(app));
        Notification n = notif();
        assertEquals("⚓ De retour au port ?", titre(n));

        n.actions[1].actionIntent.send();   // « Pas vraiment parti »
        shadowOf(getMainLooper()).idle();
        assertNull(notif());
        assertTrue(new PendingLogbookStore(app).all().isEmpty());

        int avant = Banc.serveur.visits().size();
        n.actions[0].actionIntent.send();   // « Nouvelle arrivée »
        shadowOf(getMainLooper()).idle();
        Map<String, String> v = visite(avant);
        assertEquals("in", v.get("dir"));
        assertEquals("1", v.get("confirmed"));
    }

    @Test public void rebondGpsCooldownWifiDuBateauEtTrace() throws Exception {
        int avant = Banc.serveur.visits().size();
        // Dernière consigne « in », aucune sortie depuis, jamais à 1 km : rebond GPS.
        mp.edit().putString("last_consign_dir", "in").putLong("last_consign_ts", T0 - 600_000)
            .putFloat("far_max_since_in", 500).commit();
        assertFalse(MooringTransitions.onEnter(app));
        assertNull(notif());
        mp.edit().putFloat("far_max_since_in", 1500).commit();
        assertTrue(MooringTransitions.onEnter(app));
        assertEquals("⚓ Arrivée au port consignée", titre(notif()));

        // Arrivée à l'instant : le cooldown de 30 min bloque, sauf sur le wifi du bateau.
        app.getSystemService(NotificationManager.class).cancelAll();
        assertFalse(MooringTransitions.onEnter(app));
        assertNull(notif());

        HttpURLConnection c = (HttpURLConnection) new URL(Banc.serveur.baseUrl()
            + "/api/marina/boat_wifi.php?ssid=KerAvel").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Cookie", "PHPSESSID=essai");
        assertEquals(200, c.getResponseCode());
        WifiPresence.refreshCache(app);
        Banc.attendre(() -> app.getSharedPreferences("wifi_prefs", 0).getString("boat_ssids", "").contains("KerAvel"));
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID("KerAvel");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wi);
        Automations.setMode(app, "arrival", "auto");
        assertTrue(MooringTransitions.onEnter(app));
        assertEquals("2", visite(avant + 1).get("auto"));

        WidgetHelper.getTracePrefs(app).edit().putBoolean("active", true).commit();
        demande(ProximityMonitorService.class);
        assertTrue(MooringTransitions.onEnter(app));
        assertTrue(demande(ProximityMonitorService.class));
    }
}
