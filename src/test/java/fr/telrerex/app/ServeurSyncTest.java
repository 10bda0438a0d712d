/*
 * Tests how queued logbook data reaches the test server and how server-side settings come back to
 * the device. One test runs the sync worker to empty the queues of visits, nested entries, photo
 * files and diagnostics, then makes the server fail and checks that everything stays queued. The
 * other tests cover the six-hour throttle on restoring automation settings and the notification
 * buttons that confirm or undo a visit while the network has no validated access.
 */
package fr.telrerex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.util.Base64;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ServeurSyncTest {
    private static final String VISITE = "/api/marina/logbook_port_visit.php";
    private static final byte[] OCTETS = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    private Application app;
    private PendingLogbookStore store;

    @Before public void setUp() {
        app = Banc.preparer();
        store = new PendingLogbookStore(app);
    }

    /**
     * Stages the small byte array as a .jpg file from a base64 data URL and returns the file's
     * path, which is then queued with a photo entry.
     */
    private String photo() {
        return MediaStage.depuisBase64(app,
            "data:image/jpeg;base64," + Base64.encodeToString(OCTETS, Base64.NO_WRAP), ".jpg");
    }

    @Test public void leTravailVideLaFileVersLeServeurEtLaGardeSurErreur() {
        String parent = store.enqueueEntry(0, "text", "Mouillage à Bréhat", null, 0);
        // The child is queued with the parent's token as its last argument; on the server both
        // items must sit in the same entry.
        String enfant = store.enqueueEntry(0, "text", "Vent 12 nds", null, 0, parent);
        String fichier = photo();
        String image = store.enqueueEntry(0, "photo", "Le port", fichier, 0);
        Diag.log(app, "essai_srv");
        String visite = PortVisitReceiver.logVisit(app, "in", System.currentTimeMillis(), true, 0);
        // Schedules the unique sync work and waits for it to finish before reading the server's
        // state.
        LogbookSyncWorker.planifier(app);
        Banc.attendreTravail(app, LogbookSyncWorker.UNIQUE);

        assertTrue(Banc.serveur.visits().stream().anyMatch(
            v -> visite.equals(v.get("client_token")) && "1".equals(v.get("confirmed"))));
        assertEquals(element(parent).get("entree"), element(enfant).get("entree"));
        assertArrayEquals(OCTETS, Banc.serveur.media(element(image).get("media_path")));
        assertTrue(Banc.serveur.received("/api/marina/geo_transition_log.php").stream()
            .anyMatch(d -> "essai_srv".equals(d.get("dir"))));
        // After a sync that succeeds, the queues of visits, entries and diagnostics are all empty,
        // and the staged photo file has been deleted.
        assertTrue(store.all().isEmpty() && store.allEntries().isEmpty() && store.allDiag().isEmpty());
        assertFalse(new File(fichier).exists());

        // Serveur en erreur : tout reste en file, les essais des entrées montent.
        Banc.serveur.setFailure(500);
        store.enqueueEntry(0, "text", "Escale", null, 0);
        String fichier2 = photo();
        store.enqueueEntry(0, "photo", "", fichier2, 0);
        PortVisitReceiver.logVisit(app, "out", System.currentTimeMillis());
        Banc.attendreTravail(app, LogbookSyncWorker.UNIQUE);
        assertEquals(1, store.all().size());
        List<PendingLogbookStore.Entry> restes = store.allEntries();
        assertEquals(2, restes.size());
        assertTrue(restes.get(0).tries > 0 && restes.get(1).tries > 0);
        assertTrue(new File(fichier2).exists());
    }

    /**
     * The site stores arrival auto, departure ask and trace on, while the device sets departure to
     * auto locally. A restore against a failing server leaves the local values: arrival still ask,
     * departure still auto.
     */
    @Test public void restaureLesReglagesDuServeurToutesLesSixHeures() throws Exception {
        poster("/api/marina/automatismes.php", "arrival=auto&departure=ask&trace=1");
        Automations.setMode(app, "departure", "auto");
        Banc.serveur.setFailure(500);
        attendreFils(() -> Automations.restaurerDepuisServeur(app));
        assertEquals("ask", Automations.mode(app, "arrival"));
        assertEquals("auto", Automations.mode(app, "departure"));

        Banc.serveur.setFailure(0);
        // The second call sends no new request, so a request right after the earlier attempt is
        // skipped.
        int lus = Banc.serveur.received("/api/marina/automatismes.php").size();
        attendreFils(() -> Automations.restaurerDepuisServeur(app));
        assertEquals(lus, Banc.serveur.received("/api/marina/automatismes.php").size());

        // Six heures plus tard.
        app.getSharedPreferences("mooring_prefs", 0).edit().putLong("auto_restore_at",
            System.currentTimeMillis() - 6 * 3600_000L - 1000).commit();
        Automations.restaurerDepuisServeur(app);
        assertTrue(Banc.attendre(() -> Automations.isAuto(app, "arrival")
            && !Automations.isAuto(app, "departure") && Automations.traceAuto(app)));
    }

    @Test public void lesBoutonsDeLaNotificationConfirmentPuisAnnulentLaVisite() throws Exception {
        // Réseau sans accès validé : le travail attend, la visite reste en file.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Capabilities with no flags mean the network has no validated internet, so the sync work
        // waits and the visit stays in the local queue.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        PortVisitReceiver.consign(app, "in");
        String jeton = store.all().get(0).token;
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
            .getNotification(PortVisitReceiver.NOTIF_ID);
        assertEquals("✓ Oui", n.actions[0].title.toString());
        assertEquals("Annuler", n.actions[1].title.toString());

        // Yes sends a confirm for the visit's token while it stays queued; Cancel sends an undo
        // and removes it from the queue.
        n.actions[0].actionIntent.send();
        assertTrue(Banc.attendre(() -> recu("confirm", jeton)));
        assertEquals(1, store.all().size());
        n.actions[1].actionIntent.send();
        assertTrue(Banc.attendre(() -> recu("undo", jeton)));
        assertTrue(store.all().isEmpty());
    }

    private static boolean recu(String action, String jeton) {
        return Banc.serveur.received(VISITE).stream().anyMatch(
            m -> action.equals(m.get("action")) && jeton.equals(m.get("client_token")));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> element(String jeton) {
        for (Map<String, Object> e : Banc.serveur.entries())
            for (Map<String, String> it : (List<Map<String, String>>) e.get("items"))
                if (jeton.equals(it.get("client_token"))) {
                    it.put("entree", e.get("id").toString());
                    return it;
                }
        throw new AssertionError("absent du serveur : " + jeton);
    }

    /** Lance r puis attend la fin des fils qu'il a démarrés. */
    private static void attendreFils(Runnable r) {
        Set<Thread> avant = Thread.getAllStackTraces().keySet();
        r.run();
        Set<Thread> neufs = new HashSet<>(Thread.getAllStackTraces().keySet());
        neufs.removeAll(avant);
        neufs.removeIf(t -> !t.getName().startsWith("Thread-")); // new Thread(...) de l'app
        assertTrue(Banc.attendre(() -> neufs.stream().noneMatch(Thread::isAlive)));
    }

    /** POST du site (page des réglages), avec la session. */
    private static void poster(String chemin, String corps) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Banc.serveur.baseUrl() + chemin).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", "PHPSESSID=essai");
        c.getOutputStream().write(corps.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
