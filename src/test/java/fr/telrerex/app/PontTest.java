/*
 * Calls the JavaScript bridge object that MainActivity registers on its WebView, directly from the
 * test, the way the page calls it. Each test checks what the call causes: services started or
 * stopped, geofence broadcasts, queued logbook entries and what the test server finally receives,
 * buffered trace points, JavaScript sent back to the page, notification channels and actions.
 * Service requests are read from Robolectric's recorded queues, and setUp empties those queues
 * first so that only requests made by the test are seen.
 */
package fr.telrerex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import fr.telrerex.marina.R;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Le pont JavaScript "MarinaNative" de MainActivity, appelé comme la page l'appelle. */
@RunWith(RobolectricTestRunner.class)
public class PontTest {
    private Application app;
    private MainActivity activite;
    private MainActivity.Pont pont;

    @Before public void setUp() {
        app = Banc.preparer();
        activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is fetched from the shadow WebView under the name MainActivity.PONT and cast
        // to its concrete type, so its methods can be called directly.
        pont = (MainActivity.Pont) shadowOf(activite.webView).getJavascriptInterface(MainActivity.PONT);
        // Empties the queues of service starts and stops made while the activity launched;
        // otherwise demarre and arrete could match those instead.
        while (shadowOf(app).getNextStartedService() != null) { /* démarrages du lancement */ }
        while (shadowOf(app).getNextStoppedService() != null) { /* idem */ }
    }

    /** Prochain service dont le démarrage a été demandé (les autres demandes sont sautées), ou null. */
    private Intent demarre(Class<?> service) {
        // Each loop pass takes one recorded intent off the queue, so intents for other services
        // are thrown away, not kept for later calls.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        }
        return null;
    }

    private boolean arrete(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) return true;
        }
        return false;
    }

    /**
     * Counts the broadcasts recorded so far that target the geofence receiver; the count only
     * grows during a test, so asserting it unchanged means no new transition.
     */
    private long geofences() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getComponent() != null
            && i.getComponent().getClassName().equals(MooringGeofenceReceiver.class.getName())).count();
    }

    private static void secondes(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    @Test public void mouillagePoseGeofenceTuileEtVeillePuisEffacerArreteTout() {
        // Setting the mooring must start the approach watch and fetch a water tile from the server
        // for those exact coordinates, sent as the string 48.6335.
        pont.definirMouillage(48.6335, -2.0315);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(demarre(ApproachWatchService.class));
        assertTrue(Banc.attendre(() -> app.getSharedPreferences("water_tile", 0).getString("tile", null) != null));
        assertTrue(Banc.serveur.received("/api/marina/water_tile.php").stream()
            .anyMatch(p -> "48.6335".equals(p.get("lat"))));

        // A position about 11 m north of the mooring lies inside the 100 m circle, so one geofence
        // broadcast appears and the approach watch is started again.
        Banc.position(48.6336, -2.0315, 0f); // dans le cercle de 100 m
        assertEquals(1, geofences());
        assertNotNull(demarre(ApproachWatchService.class));

        pont.effacerMouillage();
        assertTrue(arrete(ApproachWatchService.class));
        assertFalse(app.getSharedPreferences("mooring_prefs", 0).getBoolean("mooring_set", true));
        secondes(2);
        // After clearing, moving far away must not add a broadcast; the count stays at 1.
        Banc.position(48.6595, -2.0495, 0f); // loin : une sortie si le cercle restait
        assertEquals(1, geofences());
    }

    @Test public void entreeAvecMediaEnFilePuisLivreeEntreeTexteModifieeOuSupprimee() {
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        // Rien ne part avant que le looper principal tourne : la file se lit telle quelle.
        String avecMedia = pont.ajouterEntree(0, "photo", "Mouette",
            "data:image/jpeg;base64," + Base64.encodeToString(photo, Base64.NO_WRAP), ".jpg", "");
        String texte = pont.ajouterEntree(0, "text", "Vent", "", "", "");
        String jetee = pont.ajouterEntree(0, "text", "Brouillon", "", "", "");
        pont.modifierEntree(texte, "Vent d'ouest");
        pont.supprimerEntree(jetee);
        Map<String, PendingLogbookStore.Entry> file = new HashMap<>();
        for (PendingLogbookStore.Entry e : new PendingLogbookStore(app).allEntries()) file.put(e.token, e);
        // Two entries remain: the deleted draft is gone, the photo has a staged .jpg file, and the
        // text entry holds its edited content.
        assertEquals(2, file.size());
        assertTrue(file.get(avecMedia).mediaPath.endsWith(".jpg"));
        assertNull(file.get(texte).mediaPath);
        assertEquals("Vent d'ouest", file.get(texte).content);

        // Once sent, the server must return the exact photo bytes and the edited text, and must
        // never receive the deleted draft.
        assertTrue(Banc.attendre(() -> item(texte) != null && item(avecMedia) != null));
        Map<String, String> m = item(avecMedia);
        assertArrayEquals(photo, Banc.serveur.media(m.get("media_path")));
        assertEquals("Vent d'ouest", item(texte).get("content"));
        assertTrue(item(texte).get("media_path") == null || item(texte).get("media_path").isEmpty());
        assertNull(item(jetee));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> item(String token) {
        for (Map<String, Object> e : Banc.serveur.entries()) {
            for (Map<String, String> it : (List<Map<String, String>>) e.get("items")) {
                if (token.equals(it.get("client_token"))) return it;
            }
        }
        return null;
    }

    @Test public void traceBufferiseLesFixEnvoieEtSArrete() {
        // Offline: both sessions' points stay buffered and are sent together once the network
        // returns at the end.
        Banc.reseau(false); // hors ligne : les deux sessions partent ensemble au retour du réseau
        String session = "pont-" + System.nanoTime();
        pont.demarrerTrace(session, "voile");
        Intent i = demarre(LocationService.class);
        assertEquals("high", i.getStringExtra("mode"));
        Robolectric.buildService(LocationService.class, i).create().startCommand(0, 1);

        Banc.position(48.6335, -2.0315, 2f);
        secondes(2);
        // The two positions are stored with seq 0 and 1, so the highest seq is 1; the position
        // after stopping must leave it at 1.
        Banc.position(48.6400, -2.0225, 3f);
        PendingLogbookStore store = new PendingLogbookStore(app);
        assertEquals(1, store.traceMaxSeq(session)); // deux points, seq 0 et 1

        pont.arreterTrace();
        assertTrue(arrete(LocationService.class));
        assertFalse(WidgetHelper.getTracePrefs(app).getBoolean("active", true));
        secondes(2);
        Banc.position(48.6500, -2.0225, 3f);
        assertEquals(1, store.traceMaxSeq(session));

        String kayak = session + "-kayak";
        pont.demarrerTrace(kayak, "kayak");
        Robolectric.buildService(LocationService.class, demarre(LocationService.class)).create().startCommand(0, 1);
        Banc.position(48.6500, -2.0225, 1f);
        pont.arreterTrace();
        Banc.reseau(true);

        // The server must end up with 2 points for the sailing session and 1 for kayak, the second
        // sailing point at latitude 48.64, and each session sent with the mode given at its start.
        assertTrue(Banc.attendre(() -> Banc.serveur.tracePoints(session).size() == 2
            && Banc.serveur.tracePoints(kayak).size() == 1));
        List<Map<String, Object>> points = Banc.serveur.tracePoints(session);
        assertEquals(48.64, ((Number) points.get(1).get("lat")).doubleValue(), 1e-9);
        // Chaque session part avec le mode de son démarrage.
        Map<String, String> modes = new HashMap<>();
        for (Map<String, String> p : Banc.serveur.received("/api/marina/trace_points.php"))
            modes.put(p.get("session"), p.get("mode"));
        assertEquals("voile", modes.get(session));
        assertEquals("kayak", modes.get(kayak));
    }

    /**
     * Starting positions for the page must make the location service send the next position to the
     * WebView as JavaScript containing latitude, longitude and speed.
     */
    @Test public void unFixArriveALaPage() {
        pont.demarrerPosition(false);
        Robolectric.buildService(LocationService.class, demarre(LocationService.class)).create().startCommand(0, 1);
        Banc.position(48.6335, -2.0315, 1.5f);
        String js = shadowOf(activite.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("48.6335,-2.0315,1.5"));
    }

    @Test public void automatismesEtSonChoisisParLaPageFontLaNotifDeConsignation() {
        // Le lancement relit les automatismes du serveur sur un fil : on le laisse finir.
        Banc.attendre(() -> !ShadowLog.getLogsForTag("Automations").isEmpty());
        pont.setSonNotif("cloche");
        // With arrival set to auto, a port entry is logged straight away: the notification says
        // so, offers only Cancel, and uses the channel for the chosen sound.
        pont.setAutomatisme("arrival", "auto");
        PortVisitReceiver.consign(app, "in");
        Notification n = notif();
        assertEquals("marina_port_visit_cloche", n.getChannelId());
        assertEquals("Ajoutée à votre livre de bord.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, n.actions.length);
        assertEquals("Annuler", n.actions[0].title.toString());

        pont.setSonNotif("bip");
        // With arrival set to ask, the notification asks for confirmation with Yes and Cancel. The
        // bip channel's sound must be the raw notif_bip resource, addressed by its
        // android.resource URI.
        pont.setAutomatisme("arrival", "ask");
        PortVisitReceiver.consign(app, "in");
        n = notif();
        // Le canal du son choisi joue ce son-là (res/raw/notif_bip).
        assertEquals("marina_port_visit_bip", n.getChannelId());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notif_bip),
            app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getSound());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("c'était bien ça ?"));
        assertEquals(2, n.actions.length);
        assertEquals("✓ Oui", n.actions[0].title.toString());
        assertEquals("Annuler", n.actions[1].title.toString());
    }

    private Notification notif() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PortVisitReceiver.NOTIF_ID);
    }

    /**
     * The call service runs while either reason (call or voice) is active: ending one records no
     * stop, and ending the last one stops it.
     */
    @Test public void appelGardeLeServiceJusquALaDerniereRaison() {
        pont.demarrerAppel("call");
        pont.demarrerAppel("voice");
        assertNotNull(demarre(CallForegroundService.class));
        pont.arreterAppel("call");
        assertNull(shadowOf(app).getNextStoppedService());
        pont.arreterAppel("voice");
        assertTrue(arrete(CallForegroundService.class));
    }
}
