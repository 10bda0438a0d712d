/*
 * Renders a two-column home-screen widget showing current port weather on the left and tides on
 * the right, both from one JSON request. onReceive turns the refresh and next-page broadcasts into
 * onUpdate, which runs updateWidget for each instance. updateWidget pushes the click targets at
 * once, then fetches on a background thread, falls back to a cached payload under one hour old,
 * and fills the views in one of four modes: no data, server error, no port, or normal. One
 * preferences file holds the last payload, its timestamp and a single page index shared by every
 * instance, which fillDoorSlots reads and wraps.
 */
package fr.telrerex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import fr.telrerex.marina.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Widget écran d'accueil — Météo + Marées.
 *
 * Layout 2 colonnes :
 *  - Colonne GAUCHE : conditions actuelles du port (emoji + température/vent/houle/port).
 *    Tap → ouvre meteo.php dans l'app.
 *  - Colonne DROITE : marées (créneaux d'ouverture ou PM/BM + état de la marée).
 *    Tap → ouvre marees.php dans l'app.
 *
 * Données : `/api/widget_data.php?type=meteo_tide` renvoie dans le même payload
 * la météo (now) et les marées (next_pm, next_bm, tide_state, door_slots),
 * donc 1 seul appel HTTP.
 */
public class MeteoTideWidgetProvider extends AppWidgetProvider {

    private static final String TAG  = "MeteoTideWidget";

    public static final String ACTION_REFRESH = "fr.telrerex.marina.METEO_TIDE_WIDGET_REFRESH";
    /**
     * The page index this action increments has no upper bound here; fillDoorSlots wraps it back
     * to zero once it passes the last page.
     */
    public static final String ACTION_NEXT_PAGE = "fr.telrerex.marina.METEO_TIDE_WIDGET_NEXT_PAGE";
    public static final String PREFS = "meteo_tide_widget_prefs";
    /**
     * Must equal the length of the three view-id arrays in fillDoorSlots, since the loop there
     * indexes them from 0 to this value minus one.
     */
    private static final int SLOTS_PER_PAGE = 4;

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Each id is rebuilt on its own, so N instances start N background threads and N HTTP
        // requests.
        for (int id : ids) updateWidget(ctx, mgr, id);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The superclass dispatches the standard widget broadcasts, such as the periodic update,
        // to onUpdate; the custom actions below are then matched by string.
        super.onReceive(ctx, intent);
        String action = intent.getAction();
        if (ACTION_REFRESH.equals(action)) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, MeteoTideWidgetProvider.class));
            // A refresh tap on one instance redraws all instances of this provider.
            onUpdate(ctx, mgr, ids);
        } else if (ACTION_NEXT_PAGE.equals(action)) {
            // "page_global" : page courante des créneaux d'ouverture, partagée
            // par tous les widgets.
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int cur = prefs.getInt("page_global", 0);
            // Example: with 6 slots there are 2 pages; a tap on page 1 stores 2, and the next draw
            // resets it to 0.
            prefs.edit().putInt("page_global", cur + 1).apply();
            // Redessine tous les widgets avec la nouvelle page
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, MeteoTideWidgetProvider.class));
            onUpdate(ctx, mgr, ids);
        }
    }

    private void updateWidget(Context ctx, AppWidgetManager mgr, int widgetId) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_meteo_tide);
        // "deux blocs dans un" :
        //   * Bloc GAUCHE = widget météo. Tap → meteo.php (ouvre l'app).
        //   * Bloc DROIT  = widget marées. Tap → marees.php (ouvre l'app).
        setOpenIntentOn(ctx, v, widgetId, R.id.widget_mt_left_col,  "/pages/meteo.php",  1);
        // Slots 1 and 2 give the two columns distinct request codes (30001+id and 30002+id), so
        // their pending intents don't replace each other.
        setOpenIntentOn(ctx, v, widgetId, R.id.widget_mt_right_col, "/pages/marees.php", 2);

        // Bouton refresh : appelle simplement notre propre ACTION_REFRESH qui
        // refait un fetch via widget_data.php et réécrit le widget entier.
        Intent ri = new Intent(ctx, MeteoTideWidgetProvider.class);
        ri.setAction(ACTION_REFRESH);
        // The 88200 offset plus the widget id gives each instance its own refresh pending intent;
        // FLAG_IMMUTABLE stops the holder from changing the intent.
        PendingIntent piRefresh = PendingIntent.getBroadcast(ctx, 88200 + widgetId, ri,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.widget_mt_refresh, piRefresh);

        // Tap sur la ligne des créneaux → page suivante.
        Intent nextIntent = new Intent(ctx, MeteoTideWidgetProvider.class);
        nextIntent.setAction(ACTION_NEXT_PAGE);
        nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // A data URI unique to each widget makes these intents differ under Intent equality, so
        // the system doesn't merge the next-page intents of different widgets.
        nextIntent.setData(Uri.parse("mtwidget://next/" + widgetId));
        PendingIntent piNext = PendingIntent.getBroadcast(ctx, 88300 + widgetId, nextIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.widget_mt_doors_row, piNext);

        // This first push wires taps and refresh before the network answer, so the widget stays
        // usable if the fetch fails or throws.
        mgr.updateAppWidget(widgetId, v);

        // Network access runs off the main thread; the lambda reuses and mutates the same
        // RemoteViews v, then pushes it again once filled.
        new Thread(() -> {
            try {
                JSONObject data = WidgetHelper.apiGet(ctx, "/api/widget_data.php?type=meteo_tide");
                // Fallback cache (1 h max)
                SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // Horodatage du cache servi : réécrire le cache ne le rajeunit pas.
                long cacheTs = 0;
                // A null response or one without ok:true tries the cache; ts 0 means nothing was
                // ever cached, and 3_600_000 ms is one hour.
                if (data == null || !data.optBoolean("ok", false)) {
                    long ts = sp.getLong("last_data_ts", 0);
                    if (ts > 0 && System.currentTimeMillis() - ts < 3_600_000) {
                        String cached = sp.getString("last_data", null);
                        if (cached != null) {
                            // Cleared before parsing so that a corrupt cache ends in the
                            // no-network branch instead of showing the server's error object.
                            data = null;
                            // cacheTs is set only when the cached payload actually parsed, and it
                            // marks the data shown as stale for the countdown and cache-write
                            // steps below.
                            try { data = new JSONObject(cached); cacheTs = ts; } catch (Exception ignored) {}
                        }
                    }
                }

                // Reached when the request failed and there was no cache, an expired one, or an
                // unparsable one.
                if (data == null) {
                    v.setViewVisibility(R.id.widget_mt_doors_row, android.view.View.GONE);
                    v.setViewVisibility(R.id.widget_mt_narrative_row, android.view.View.VISIBLE);
                    v.setTextViewText(R.id.widget_mt_wcode, "📡");
                    v.setTextViewText(R.id.widget_mt_temp, "");
                    v.setTextViewText(R.id.widget_mt_wind, "Pas de réseau");
                    v.setTextViewText(R.id.widget_mt_wave, "ou session");
                    v.setTextViewText(R.id.widget_mt_port, "Ouvre l'app pour relancer");
                    v.setTextViewText(R.id.widget_mt_window_title, "");
                    v.setTextViewText(R.id.widget_mt_window_range, "");
                    v.setTextViewText(R.id.widget_mt_pm, "");
                    v.setTextViewText(R.id.widget_mt_bm, "");
                    v.setTextViewText(R.id.widget_mt_narrative, "");
                    v.setTextViewText(R.id.widget_mt_narrative2, "");
                    mgr.updateAppWidget(widgetId, v);
                    return;
                }
                // Reached when the server answered with ok false and no cache was used; its error
                // text is shown.
                if (!data.optBoolean("ok")) {
                    String err = data.optString("error", "Erreur serveur");
                    v.setViewVisibility(R.id.widget_mt_doors_row, android.view.View.GONE);
                    v.setViewVisibility(R.id.widget_mt_narrative_row, android.view.View.VISIBLE);
                    v.setTextViewText(R.id.widget_mt_wcode, "⚠");
                    v.setTextViewText(R.id.widget_mt_temp, "");
                    // Long messages are cut to 32 characters to fit the row; a 40-character error
                    // shows only its first 32.
                    v.setTextViewText(R.id.widget_mt_wind, err.length() > 32 ? err.substring(0, 32) : err);
                    v.setTextViewText(R.id.widget_mt_wave, "");
                    v.setTextViewText(R.id.widget_mt_port, "");
                    v.setTextViewText(R.id.widget_mt_window_title, "");
                    v.setTextViewText(R.id.widget_mt_window_range, "");
                    v.setTextViewText(R.id.widget_mt_pm, "");
                    v.setTextViewText(R.id.widget_mt_bm, "");
                    v.setTextViewText(R.id.widget_mt_narrative, "");
                    v.setTextViewText(R.id.widget_mt_narrative2, "");
                    mgr.updateAppWidget(widgetId, v);
                    return;
                }
                // This branch returns before the cache write, so a no-port answer never replaces
                // the stored payload.
                if (data.optBoolean("no_port")) {
                    // Tap sur météo (gauche) ET marées (droite) → profil perso
                    // pour déclarer le port d'attache.
                    setOpenIntentOn(ctx, v, widgetId, R.id.widget_mt_left_col,  "/pages/profil.php", 1);
                    // Replaces the click handlers set at the start for both columns in this
                    // RemoteViews, so any tap leads to the profile page.
                    setOpenIntentOn(ctx, v, widgetId, R.id.widget_mt_right_col, "/pages/profil.php", 2);
                    v.setViewVisibility(R.id.widget_mt_doors_row, android.view.View.GONE);
                    v.setViewVisibility(R.id.widget_mt_narrative_row, android.view.View.VISIBLE);
                    v.setTextViewText(R.id.widget_mt_wcode, "⚓");
                    v.setTextViewText(R.id.widget_mt_temp, "");
                    v.setTextViewText(R.id.widget_mt_wind, "Aucun port");
                    v.setTextViewText(R.id.widget_mt_wave, "configuré");
                    v.setTextViewText(R.id.widget_mt_port, "Toucher pour ajouter");
                    v.setTextViewText(R.id.widget_mt_window_title, "⚙ À configurer");
                    v.setTextViewText(R.id.widget_mt_window_range, "");
                    v.setTextViewText(R.id.widget_mt_pm, "Port d'attache,");
                    v.setTextViewText(R.id.widget_mt_bm, "marina ou ville requis");
                    v.setTextViewText(R.id.widget_mt_narrative, "");
                    v.setTextViewText(R.id.widget_mt_narrative2, "");
                    mgr.updateAppWidget(widgetId, v);
                    return;
                }

                JSONObject now = data.optJSONObject("now");
                if (now != null) {
                    // A missing wcode falls to -1, which weatherEmoji maps to the partly cloudy
                    // emoji.
                    v.setTextViewText(R.id.widget_mt_wcode, weatherEmoji(now.optInt("wcode", -1)));
                    if (now.has("temp_c"))
                        v.setTextViewText(R.id.widget_mt_temp, Math.round(now.optDouble("temp_c")) + "°");
                    else
                        v.setTextViewText(R.id.widget_mt_temp, "—°");
                    // Without wind_kn the wind view is left unset in this RemoteViews.
                    if (now.has("wind_kn")) {
                        String dir = compassPoint(now.optInt("wind_dir", -1));
                        String bf  = now.has("bf") ? ("  " + now.optInt("bf") + " BF") : "";
                        // Example: wind_kn 14.4, wind_dir 200, bf 4 gives "💨 14 kn S  4 BF", since
                        // 200/45 rounds to index 4.
                        v.setTextViewText(R.id.widget_mt_wind,
                            "💨 " + Math.round(now.optDouble("wind_kn")) + " kn " + dir + bf);
                    }
                    if (now.has("wave_m")) {
                        v.setTextViewText(R.id.widget_mt_wave,
                            String.format("🌊 %.1f m", now.optDouble("wave_m")));
                    } else {
                        v.setTextViewText(R.id.widget_mt_wave, "");
                    }
                }
                v.setTextViewText(R.id.widget_mt_port, data.optString("port", ""));

                // widget_mt_window_title/range : "Prochaines ouvertures" + créneaux 1 et 2.
                JSONObject win   = data.optJSONObject("window");
                JSONObject nextPm= data.optJSONObject("next_pm");
                JSONObject nextBm= data.optJSONObject("next_bm");
                // Le titre "Prochaines ouvertures" s'applique UNIQUEMENT
                // si l'user a renseigné des règles d'ouverture dédiées (door_slots).
                JSONArray doorSlotsForHead = data.optJSONArray("door_slots");
                // The header shows the first two slot times only when door_slots is a non-empty
                // array; otherwise both header views are blanked.
                boolean hasDoorRules = doorSlotsForHead != null && doorSlotsForHead.length() > 0;
                if (hasDoorRules) {
                    JSONObject s1 = doorSlotsForHead.optJSONObject(0);
                    JSONObject s2 = doorSlotsForHead.length() > 1 ? doorSlotsForHead.optJSONObject(1) : null;
                    v.setTextViewText(R.id.widget_mt_window_title, "🚧 Prochaines ouvertures");
                    // Times like "14:30" are shown as "14h30"; a null first entry shows "—".
                    String range = s1 != null ? s1.optString("time", "—").replace(':', 'h') : "—";
                    if (s2 != null) {
                        range += " · " + s2.optString("time", "").replace(':', 'h');
                    }
                    v.setTextViewText(R.id.widget_mt_window_range, range);
                } else {
                    v.setTextViewText(R.id.widget_mt_window_title, "");
                    v.setTextViewText(R.id.widget_mt_window_range, "");
                }
                if (nextPm != null) {
                    String pmTxt = "▲ PM " + nextPm.optString("time");
                    // isNull is true both for a missing key and for JSON null, so the height is
                    // appended only when present.
                    if (!nextPm.isNull("height"))
                        pmTxt += String.format("  %.1fm", nextPm.optDouble("height"));
                    // `in_min` : minutes jusqu'à l'événement, fournies par le
                    // serveur (moins l'âge du cache servi) ; affiché seulement si > 0.
                    int pmInMin = nextPm.optInt("in_min", -1);
                    // With cached data, the cache age in whole minutes is subtracted: in_min 40
                    // served from a cache 25 minutes old shows "(dans 15 min)"; if it drops to 0
                    // or below, nothing is appended.
                    if (pmInMin > 0 && cacheTs > 0) pmInMin -= (int) ((System.currentTimeMillis() - cacheTs) / 60_000);
                    if (pmInMin > 0) pmTxt += "  " + formatIn(pmInMin);
                    v.setTextViewText(R.id.widget_mt_pm, pmTxt);
                } else v.setTextViewText(R.id.widget_mt_pm, "PM —");
                if (nextBm != null) {
                    String bmTxt = "▼ BM " + nextBm.optString("time");
                    if (!nextBm.isNull("height"))
                        bmTxt += String.format("  %.1fm", nextBm.optDouble("height"));
                    v.setTextViewText(R.id.widget_mt_bm, bmTxt);
                } else v.setTextViewText(R.id.widget_mt_bm, "");

                // When data came from the cache, the original timestamp is kept, so the one-hour
                // limit counts from the real fetch; stamping the current time would let a stale
                // payload live forever.
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("last_data", data.toString())
                    .putLong("last_data_ts", cacheTs > 0 ? cacheTs : System.currentTimeMillis())
                    .apply();

                // Portes d'ouverture
                JSONArray doorSlots = data.optJSONArray("door_slots");
                boolean hasSlots    = doorSlots != null && doorSlots.length() > 0;

                if (hasSlots) {
                    // ─── Mode "portes d'ouverture" ─── multi-créneaux user
                    v.setViewVisibility(R.id.widget_mt_doors_row, android.view.View.VISIBLE);
                    v.setViewVisibility(R.id.widget_mt_narrative_row, android.view.View.GONE);
                    // The doors row replaces the tide narrative when slots exist; fillDoorSlots
                    // also applies the shared page index.
                    fillDoorSlots(ctx, v, widgetId, doorSlots);

                } else {
                    // ─── Mode "no door slots" ─── fallback narrative sur l'état de la marée
                    v.setViewVisibility(R.id.widget_mt_doors_row, android.view.View.GONE);
                    v.setViewVisibility(R.id.widget_mt_narrative_row, android.view.View.VISIBLE);
                    JSONObject tide = data.optJSONObject("tide_state");
                    if (tide != null) {
                        String dir   = tide.optString("direction", "");
                        String since = tide.optString("since_time", "");
                        int    coef  = tide.optInt("coef", 0);
                        String cl    = tide.optString("coef_label", "");
                        // A missing or null range becomes 0 and is then left out of the second
                        // line.
                        double range = tide.isNull("range_m") ? 0 : tide.optDouble("range_m", 0);
                        String arrow = "—", label = "Marée";
                        // Any direction other than "rising" or "falling" keeps the neutral dash
                        // and plain label.
                        if ("rising".equals(dir))  { arrow = "↗"; label = "Marée montante"; }
                        else if ("falling".equals(dir)) { arrow = "↘"; label = "Marée descendante"; }
                        StringBuilder narr = new StringBuilder();
                        narr.append(arrow).append(' ').append(label);
                        if (!since.isEmpty()) narr.append(" depuis ").append(since);
                        v.setTextViewText(R.id.widget_mt_narrative, narr.toString());
                        StringBuilder sub = new StringBuilder();
                        if (coef > 0) {
                            sub.append("coef ").append(coef);
                            if (!cl.isEmpty()) sub.append(" (").append(cl).append(')');
                        }
                        if (range > 0) {
                            if (sub.length() > 0) sub.append(" · ");
                            // Example: coef 95 with a label and range 4.2 gives "coef 95 (label) ·
                            // marnage 4.2 m"; the separator appears only if the coefficient part
                            // is non-empty.
                            sub.append("marnage ").append(String.format("%.1f m", range));
                        }
                        v.setTextViewText(R.id.widget_mt_narrative2, sub.toString());
                    } else {
                        v.setTextViewText(R.id.widget_mt_narrative, "");
                        v.setTextViewText(R.id.widget_mt_narrative2, "");
                    }
                }

                // Second push, carrying the fetched content together with the click handlers set
                // earlier.
                mgr.updateAppWidget(widgetId, v);
            } catch (Exception e) {
                // Errors are only logged; the widget keeps what was pushed before the thread
                // started.
                Log.e(TAG, "update error: " + e.getMessage());
            }
        }).start();
    }

    // Attache un open-intent fire-and-forget sur une zone donnée du widget.
    // `slot` doit être distinct entre deux zones du même widget (RequestCode unique).
    private void setOpenIntentOn(Context ctx, RemoteViews v, int widgetId, int viewId,
                                 String path, int slot) {
        // An explicit MainActivity target with a VIEW action and a URL built from the base URL and
        // the page path.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(WidgetHelper.baseUrl() + path));
        open.setClass(ctx, MainActivity.class);
        // NEW_TASK is needed because the activity is started from outside an activity; CLEAR_TOP
        // reuses an instance already in the task by clearing the activities above it.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 30000 plus widget id plus slot; slot must differ between zones of the same
        // widget, or one zone's intent overwrites the other's.
        PendingIntent pi = PendingIntent.getActivity(ctx, 30_000 + widgetId + slot, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(viewId, pi);
    }

    /**
     * Affiche les créneaux d'ouverture user (door_slots depuis widget_data.php)
     * de la page courante (page_global). Chaque chip = 1 créneau `H h MM`
     * + emoji wcode + vent/dir.
     */
    private void fillDoorSlots(Context ctx, RemoteViews v, int widgetId, JSONArray slots) {
        int[] timeIds  = { R.id.widget_mt_slot1_time,  R.id.widget_mt_slot2_time,  R.id.widget_mt_slot3_time,  R.id.widget_mt_slot4_time };
        int[] emojiIds = { R.id.widget_mt_slot1_emoji, R.id.widget_mt_slot2_emoji, R.id.widget_mt_slot3_emoji, R.id.widget_mt_slot4_emoji };
        int[] windIds  = { R.id.widget_mt_slot1_wind,  R.id.widget_mt_slot2_wind,  R.id.widget_mt_slot3_wind,  R.id.widget_mt_slot4_wind  };
        int total      = slots.length();

        // Pagination sur page_global si l'user a plus de 4 portes d'ouverture ;
        // retour à la première page une fois la dernière dépassée.
        int totalPages = (int) Math.ceil(total / (double) SLOTS_PER_PAGE);
        if (totalPages < 1) totalPages = 1;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int page = prefs.getInt("page_global", 0);
        // Out-of-range pages wrap to the first one, and the reset is saved so the next tap goes to
        // page 1.
        if (page >= totalPages) {
            page = 0;
            prefs.edit().putInt("page_global", 0).apply();
        }
        // Page 1 starts at index 4; with 6 slots, cells 3 and 4 of that page fall past the end and
        // are blanked.
        int offset = page * SLOTS_PER_PAGE;

        for (int i = 0; i < SLOTS_PER_PAGE; i++) {
            int idx = offset + i;
            if (idx >= total) {
                // Slot vide → masque son contenu mais pas la cellule.
                v.setTextViewText(timeIds[i],  "");
                v.setTextViewText(emojiIds[i], "");
                v.setTextViewText(windIds[i],  "");
                continue;
            }
            JSONObject s = slots.optJSONObject(idx);
            // Entries that aren't JSON objects are blanked the same way as cells past the end.
            if (s == null) {
                v.setTextViewText(timeIds[i],  "");
                v.setTextViewText(emojiIds[i], "");
                v.setTextViewText(windIds[i],  "");
                continue;
            }
            v.setTextViewText(timeIds[i],  s.optString("time", "").replace(':', 'h'));
            // A null wcode leaves the cell empty, whereas the header row falls back to the default
            // emoji.
            v.setTextViewText(emojiIds[i], s.isNull("wcode") ? "" : weatherEmoji(s.optInt("wcode")));
            StringBuilder w = new StringBuilder();
            // optInt truncates, so 12.7 shows "12kn", unlike the rounding used in the left column.
            if (!s.isNull("wind_kn")) w.append(s.optInt("wind_kn")).append("kn");
            else w.append("—");
            // Only shown when wind_dir is present; dirArrow returns an empty string for negative
            // degrees.
            if (!s.isNull("wind_dir")) w.append(' ').append(dirArrow(s.optInt("wind_dir")));
            v.setTextViewText(windIds[i], w.toString());
        }
    }

    /** Direction en degrés → flèche unicode parmi 8. */
    private String dirArrow(int deg) {
        if (deg < 0) return "";
        String[] arrows = {"↓","↙","←","↖","↑","↗","→","↘"}; // 8 dirs
        // deg % 360 keeps the input below 360 and the final % 8 folds a round-up to 8 back to 0:
        // 350° gives 7.78, rounded to 8, so index 0 "↓"; 90° gives index 2 "←".
        int idx = (int)Math.round((deg % 360) / 45.0) % 8;
        return arrows[idx];
    }

    /** WMO weather code → emoji simple. */
    private String weatherEmoji(int code) {
        // Negative input, including the -1 default used by callers, and any code not matched below
        // share the partly cloudy emoji.
        if (code < 0) return "⛅";
        if (code == 0) return "☀️";
        if (code == 1 || code == 2) return "🌤️";
        if (code == 3) return "☁️";
        if (code == 45 || code == 48) return "🌫️";
        // Codes 51 to 67 and 80 to 82 both map to the rain emoji; 95 and above map to the storm
        // emoji.
        if (code >= 51 && code <= 67) return "🌧️";
        if (code >= 71 && code <= 77) return "❄️";
        if (code >= 80 && code <= 82) return "🌧️";
        if (code == 85 || code == 86) return "🌨️";
        if (code >= 95) return "⛈️";
        return "⛅";
    }

    private String compassPoint(int deg) {
        if (deg < 0) return "";
        // Uses O and SO/NO for west, with the same index math as dirArrow: 100° gives 2.22,
        // rounded to 2, so "E".
        String[] dirs = {"N","NE","E","SE","S","SO","O","NO"};
        int idx = (int)Math.round((deg % 360) / 45.0) % 8;
        return dirs[idx];
    }

    /** Convertit minutes-en-avant en string lisible (affiché après la PM). */
    private String formatIn(int min) {
        // Example: 45 gives "(dans 45 min)", 120 gives "(dans 2h)", 135 gives "(dans 2h15)".
        if (min < 60) return "(dans " + min + " min)";
        int h = min / 60;
        int m = min % 60;
        if (m == 0) return "(dans " + h + "h)";
        return "(dans " + h + "h" + String.format("%02d", m) + ")";
    }

    public static void notifyDataChanged(Context ctx) {
        // An explicit broadcast to this provider with the refresh action, which onReceive turns
        // into a redraw of every instance.
        Intent i = new Intent(ACTION_REFRESH);
        i.setClass(ctx, MeteoTideWidgetProvider.class);
        ctx.sendBroadcast(i);
    }

}
