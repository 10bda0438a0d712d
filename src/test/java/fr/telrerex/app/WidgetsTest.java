/*
 * Drives the app's four home-screen widgets through Robolectric's ShadowAppWidgetManager against
 * Banc's local test server, checking what each widget draws and which app page a tap opens. Each
 * test places a widget with poser, which returns the view the shadow host keeps updating, so later
 * refreshes show up in that same view. Fields that a background fetch fills are awaited with
 * attendre. ouvre takes the next started activity off the shadow queue, so expected taps must be
 * checked one by one, in the order they happen. The two time-dependent tests fix SystemClock and
 * instrument the app package so the app's own classes see that clock.
 */
package fr.telrerex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Base64;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.android.gms.location.DetectedActivity;
import com.sun.net.httpserver.HttpServer;

import fr.telrerex.marina.R;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Les quatre widgets posés par le lanceur (ShadowAppWidgetManager), dessinés et rafraîchis. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Application app;
    private AppWidgetManager mgr;
    /**
     * Root URL of Banc's server; ouvre prefixes every expected page path with it.
     */
    private String base;

    @Before public void setUp() {
        app = Banc.preparer();
        mgr = AppWidgetManager.getInstance(app);
        base = Banc.serveur.baseUrl();
    }

    /**
     * createWidget returns the new widget id, and getViewFor gives the view the shadow host
     * inflated for that id.
     */
    private View poser(Class<? extends AppWidgetProvider> widget, int layout) {
        return shadowOf(mgr).getViewFor(shadowOf(mgr).createWidget(widget, layout));
    }

    /**
     * Fails with ClassCastException if the id is not a TextView, and with NullPointerException if
     * v has no such view.
     */
    private static String texte(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Le fetch météo tourne sur un thread : attend le dernier champ qu'il écrit. */
    private static void attendre(View v, int id, String attendu) {
        Banc.attendre(() -> attendu.equals(texte(v, id)));
        // Checked again after the wait so that a mismatch fails with both the expected and the
        // actual text.
        assertEquals(attendu, texte(v, id));
    }

    private void ouvre(String url) {
        // getNextStartedActivity removes the intent from the queue; if no activity was started it
        // is null, and getComponent then throws.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(base + url, i.getDataString());
    }

    @Test public void meteoMareeAfficheLePortPagineLesPortesPuisAucunPort() {
        View w = poser(MeteoTideWidgetProvider.class, R.layout.widget_meteo_tide);
        // Waits on the fourth slot's wind, the last field the fetch writes, so the fields asserted
        // below are already set.
        attendre(w, R.id.widget_mt_slot4_wind, "17kn ↘");
        assertEquals("💨 13 kn O  4 BF", texte(w, R.id.widget_mt_wind));
        assertEquals("▲ PM 14:37  11.2m  (dans 1h35)", texte(w, R.id.widget_mt_pm));
        assertEquals("▼ BM 20:52  2.4m", texte(w, R.id.widget_mt_bm));
        assertEquals("12h10", texte(w, R.id.widget_mt_slot1_time));
        // Tap sur la ligne des portes : page 2 (créneaux 5 et 6), puis retour à la page 1.
        w.findViewById(R.id.widget_mt_doors_row).performClick();
        // Page 2 holds only slots 5 and 6, so slot 3 is blank and slot 1 shows slot 5's time,
        // 16h05.
        attendre(w, R.id.widget_mt_slot3_time, "");
        assertEquals("16h05", texte(w, R.id.widget_mt_slot1_time));
        w.findViewById(R.id.widget_mt_doors_row).performClick();
        attendre(w, R.id.widget_mt_slot3_time, "14h00");
        assertEquals("12h10", texte(w, R.id.widget_mt_slot1_time));

        // With port conditions cleared, the refresh gets no port: the error text lands in the
        // low-tide row and the title in the wind row.
        Banc.serveur.setPortConditions(null);
        w.findViewById(R.id.widget_mt_refresh).performClick();
        attendre(w, R.id.widget_mt_bm, "marina ou ville requis");
        assertEquals("Aucun port", texte(w, R.id.widget_mt_wind));
    }

    @Test @Config(instrumentedPackages = "fr.telrerex.app")
    public void meteoMareeServeurEnPanneSertLeCacheMoinsDUneHeureApresLeDernierFetch() throws Exception {
        // Fixed epoch in ms that cache ages are measured from: at +40 min the cache is under an
        // hour old, at +70 min it is over.
        long t0 = 1_750_000_000_000L;
        SystemClock.setCurrentTimeMillis(t0);
        attendre(poser(MeteoTideWidgetProvider.class, R.layout.widget_meteo_tide),
            R.id.widget_mt_slot4_wind, "17kn ↘");
        // From here the server answers 500, so the second widget can only be filled from what the
        // first fetch cached.
        Banc.serveur.setFailure(500);
        SystemClock.setCurrentTimeMillis(t0 + 40 * 60_000L);
        attendre(poser(MeteoTideWidgetProvider.class, R.layout.widget_meteo_tide),
            R.id.widget_mt_slot4_wind, "17kn ↘");
        // Servir le cache ne le rajeunit pas : à +70 min du fetch réel, plus de cache.
        SystemClock.setCurrentTimeMillis(t0 + 70 * 60_000L);
        View w = poser(MeteoTideWidgetProvider.class, R.layout.widget_meteo_tide);
        // The cache is past its hour and the server still fails, so the widget shows its offline
        // screen.
        attendre(w, R.id.widget_mt_port, "Ouvre l'app pour relancer");
        assertEquals("Pas de réseau", texte(w, R.id.widget_mt_wind));

        // Réponse d'erreur du port lui-même (sans cache) : écran ⚠, message coupé à 32 caractères.
        Path erreur = Files.createTempFile("port", ".json");
        erreur.toFile().deleteOnExit();
        Files.writeString(erreur, "{\"ok\":false,\"error\":\"Abonnement marées expiré le 01/03/2026\"}");
        Banc.serveur.setFailure(0);
        Banc.serveur.setPortConditions(erreur);
        w.findViewById(R.id.widget_mt_refresh).performClick();
        attendre(w, R.id.widget_mt_wcode, "⚠");
        // Cut to 32 characters: "Abonnement marées expiré le 01/0" counts 10+1+6+1+6+1+2+1+4 = 32.
        assertEquals("Abonnement marées expiré le 01/0", texte(w, R.id.widget_mt_wind));
    }

    @Test public void livreDeBordListeLesEntreesAvecVignetteEtOuvreLEntreeTouchee() throws Exception {
        // Two entries go through MainActivity.Pont: a text one first, then an 800×600 JPEG at
        // quality 90, sent as Base64 with NO_WRAP.
        MainActivity.Pont pont = new MainActivity.Pont(app);
        pont.ajouterEntree(0, "text", "Sortie aux Bas-Sablons", "", "", "");
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        pont.ajouterEntree(0, "photo", "", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), "jpg", "");
        // Waits for the unique LogbookSyncWorker job; the server's last stored entry is then taken
        // to be the photo.
        Banc.attendreTravail(app, LogbookSyncWorker.UNIQUE);
        List<Map<String, Object>> entrees = Banc.serveur.entries();
        Map<String, Object> entreePhoto = entrees.get(entrees.size() - 1);

        // Le lanceur : la liste du widget (setRemoteAdapter ne s'applique que sous un AppWidgetHostView,
        // d'où la vue refaite à chaque mise à jour) et la fabrique du service qu'elle désigne.
        shadowOf(mgr).setAlwaysRecreateViewsDuringUpdate(true);
        ListView liste = poser(LogbookWidgetProvider.class, R.layout.widget_logbook).findViewById(R.id.widget_lb_list);
        // The adapter that setRemoteAdapter installed carries the service intent; building the
        // factory from that same intent gives the rows the widget would request.
        Intent svc = ((RemoteViewsAdapter) liste.getAdapter()).getRemoteViewsServiceIntent();
        RemoteViewsService.RemoteViewsFactory f =
            Robolectric.buildService(LogbookRemoteViewsService.class, svc).create().get().onGetViewFactory(svc);
        // onCreate, then onDataSetChanged, as a host calls them, so the entries are loaded before
        // getCount.
        f.onCreate();
        f.onDataSetChanged();
        // Comme le RemoteViewsAdapter du lanceur : les lignes de la fabrique posées dans la liste.
        liste.setAdapter(new ArrayAdapter<Object>(app, 0, new Object[f.getCount()]) {
            @Override public View getView(int position, View ancienne, ViewGroup parent) {
                RemoteViews rv = f.getViewAt(position);
                rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return rv.apply(app, parent);
            }
        });
        // The ListView creates its child rows only on measure and layout; before that, getChildAt
        // returns null.
        liste.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        liste.layout(0, 0, 480, 800);
        // The photo entry, added last, is row 0, so the widget lists entries in reverse of the
        // order they were added.
        View lignePhoto = liste.getChildAt(0), ligneTexte = liste.getChildAt(1);
        assertEquals("Sortie aux Bas-Sablons", texte(ligneTexte, R.id.widget_lb_item_text));
        assertEquals(View.GONE, ligneTexte.findViewById(R.id.widget_lb_item_thumb).getVisibility());
        assertEquals("📷 1", texte(lignePhoto, R.id.widget_lb_item_media));
        // Characters 11 to 15 of entry_date, for example "10:00" from "2026-06-01T10:00:00", are
        // the time the row shows.
        assertEquals(((String) entreePhoto.get("entry_date")).substring(11, 16),
            texte(lignePhoto, R.id.widget_lb_item_time));
        Bitmap vignette = ((BitmapDrawable) ((ImageView) lignePhoto.findViewById(R.id.widget_lb_item_thumb))
            .getDrawable()).getBitmap();
        // 800×600 scaled down by 5 gives 160×120, which keeps the 4:3 ratio.
        assertEquals(160, vignette.getWidth());
        assertEquals(120, vignette.getHeight());

        // Tap sur la ligne : modèle du widget + fill-in de la ligne → l'entrée dans l'app.
        lignePhoto.findViewById(R.id.widget_lb_item_text).performClick();
        // The id is read from the server's record, so the expected URL follows whatever id the
        // server assigned.
        ouvre("/pages/livre_de_bord.php?entry_id=" + entreePhoto.get("id"));

        // API servie ailleurs, photo en lien absolu vers un autre hôte (le serveur de remplacement) :
        // la session n'y part pas, il refuse, la ligne reste sans vignette.
        String photoAilleurs = base + ((List<Map<String, String>>) entreePhoto.get("items")).get(0).get("media_path");
        byte[] json = ("{\"ok\":true,\"entries\":[{\"id\":1,\"entry_date\":\"2026-06-01T10:00:00\",\"items\":"
            + "[{\"item_type\":\"photo\",\"media_path\":\"" + photoAilleurs + "\"}]}]}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, read back through getAddress; every path
        // returns the same one-entry JSON.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", ex -> { ex.sendResponseHeaders(200, json.length); ex.getResponseBody().write(json); ex.close(); });
        api.start();
        String autre = "http://127.0.0.1:" + api.getAddress().getPort();
        // marina.server points the app at the new API, and the session cookie is set only for that
        // host, not for the photo's host.
        System.setProperty("marina.server", autre);
        CookieManager.getInstance().setCookie(autre, "PHPSESSID=essai");
        f.onDataSetChanged();
        // Stopped right after the reload, so every request for the rows must have been made inside
        // onDataSetChanged.
        api.stop(0);
        RemoteViews ligne = f.getViewAt(0);
        ligne.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        assertEquals(View.GONE, ligne.apply(app, liste).findViewById(R.id.widget_lb_item_thumb).getVisibility());
    }

    @Test public void actionsRapidesOuvrentLeLivreDeBordDansLesTroisTailles() {
        // The id is kept to find the RemoteViews the provider last sent for this widget.
        int id = shadowOf(mgr).createWidget(LogbookActionsWidgetProvider.class, R.layout.widget_logbook_actions);
        // Le gestionnaire de Robolectric n'applique que la plus petite taille : on reprend
        // les RemoteViews envoyées et on choisit la mise en page comme l'hôte selon sa taille.
        RemoteViews envoyees = ReflectionHelpers.getField(
            ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(mgr), "widgetInfos")).get(id), "lastRemoteViews");
        // Widths and heights in dp: wide and short, square, narrow and tall; each must pick the
        // layout at the same index in pages.
        SizeF[] tailles = {new SizeF(250, 70), new SizeF(130, 130), new SizeF(70, 250)};
        int[] pages = {R.layout.widget_logbook_actions, R.layout.widget_logbook_actions_grid,
            R.layout.widget_logbook_actions_column};
        int[] boutons = {R.id.widget_lba_btn_text, R.id.widget_lba_btn_photo, R.id.widget_lba_btn_audio,
            R.id.widget_lba_btn_video};
        String[] modes = {"text", "photo", "audio", "video"};
        for (int t = 0; t < tailles.length; t++) {
            RemoteViews choisie = envoyees.getRemoteViewsToApply(app, tailles[t]);
            assertEquals(pages[t], choisie.getLayoutId());
            // Applied into a bare FrameLayout; each of the four taps must start MainActivity with
            // its own shortcut mode, checked in turn by ouvre.
            View v = choisie.apply(app, new FrameLayout(app));
            for (int b = 0; b < boutons.length; b++) {
                v.findViewById(boutons[b]).performClick();
                ouvre("/pages/livre_de_bord.php?shortcut=" + modes[b]);
            }
        }
    }

    @Test @Config(instrumentedPackages = "fr.telrerex.app")
    public void traceAfficheLEtatPuisLArretDemandeParLeMoniteurAuMouillage() {
        SystemClock.setCurrentTimeMillis(1_750_000_000_000L);
        View w = poser(TraceWidgetProvider.class, R.layout.widget_trace);
        assertEquals("Pas de trace en cours", texte(w, R.id.widget_trace_state));
        MainActivity.Pont pont = new MainActivity.Pont(app);
        // A speed left over from an earlier trace; the assertion after the start checks that the
        // widget shows 0,0 instead.
        WidgetHelper.getTracePrefs(app).edit().putFloat("speed_kn", 6f).commit(); // trace précédente
        pont.demarrerTrace("s1", "boat");
        assertEquals("⛵ Trace en cours", texte(w, R.id.widget_trace_state));
        assertEquals("0,0 nds", texte(w, R.id.widget_trace_speed));
        // Chaque fix de la trace redessine la vitesse (5 m/s ≈ 9,7 nds).
        Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // 5 m/s × 3600 / 1852 ≈ 9.72 kn, shown with one decimal and a French comma.
        Banc.position(48.6400, -2.0225, 5f);
        assertEquals("9,7 nds", texte(w, R.id.widget_trace_speed));

        // Retour au mouillage pendant la trace : 2 min immobile → le moniteur demande l'arrêt.
        pont.definirMouillage(48.6335, -2.0315);
        shadowOf(app).clearStartedServices();
        // Started services are cleared first so that the next started service is the monitor
        // launched by onEnter.
        MooringTransitions.onEnter(app);
        Robolectric.buildService(ProximityMonitorService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
        Banc.position(48.6335, -2.0315, 0f);
        // 121 s is one second past the two minutes at rest; the STILL activity and a fresh fix at
        // the same point that follow let the monitor decide.
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        Banc.activite(DetectedActivity.STILL, 90);
        Banc.position(48.6335, -2.0315, 0f);
        assertEquals("⚓ Arrêt demandé", texte(w, R.id.widget_trace_state));
    }
}
